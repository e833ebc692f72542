/*
 * Sends a list of APDU commands to the card through the BLE service and reports only pass or fail,
 * posting message 1128 or 1129 to the caller's Handler. Each call cancels any request still held
 * in the request field, builds a new CardPacketRequest whose callback turns the reply into one of
 * those two codes, starts it and stores it. Both callback paths clear the field again, so at most
 * one request per requester stays live. Transport traffic and raw replies go to log, which
 * discards them.
 */
package com.melvirix.ecard.sdk.command;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.protocol.ReceiveBuffer;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.firmware.CardPacketRequest;
import com.melvirix.ecard.sdk.firmware.ResponseCallback;
import com.melvirix.ecard.sdk.firmware.TransportListener;

import java.util.List;

public class StatusRequester {

    private Context context;
    private CardPacketRequest request;
    private String tag = getClass().getSimpleName();

    public StatusRequester(Context context) {
        this.context = context;
    }

    public void requestStatus(List<byte[]> apduList, ReceiveBuffer buffer, BluetoothLeService bleService, Handler handler) {

        // With no service nothing is sent and the handler never gets a message, so a caller
        // waiting for 1128 or 1129 hears nothing.
        if (bleService == null) {
            Logger.error(tag, "wait bluetooth service");
            return;
        }


        // Cancelling the previous request keeps a late reply from the old command from posting a
        // second result.
        if (request != null) {
            request.cancel();
        }

        TransportListener transportListener = new TransportListener() {
            @Override
            public void onTransport(String string) {
                log(string);
            }
        };

        CardPacketRequest newRequest = new CardPacketRequest(apduList, buffer, new ResponseCallback() {

            @Override
            public void onError(int code) {

                log("----  2222 RX raw ---");
                log("ERROR " + code);
                log("---------------");

                if (handler != null) {
                    Message.obtain(handler, 1129).sendToTarget();
                }
                // Clearing the field means the next requestStatus call has nothing to cancel.
                request = null;
            }


            @Override
            public void onResponse(Object data) {

                // The cast expects the reply as a String; any other type throws ClassCastException
                // here.
                handleResponse((String) data);
            }


            public void handleResponse(String data) {
                log("---- RX raw ---");
                log(data);
                log("---------------");
                if (handler != null) {
                    // The status word leads the reply, so only a first byte 90 counts as success.
                    if (data.startsWith("90")) {

                        Message.obtain(handler, 1128).sendToTarget();

                    } else {
                        Message.obtain(handler, 1129).sendToTarget();
                    }
                }
                request = null;
            }

            @Override
            public void onSuccess() {
            }
        });
        newRequest.setTransportListener(transportListener);
        newRequest.start(bleService);
        request = newRequest;
    }

    /**
     * The empty body turns every log call in this class into a no-op.
     */
    private void log(String string) {
        // logging is disabled
    }
}
