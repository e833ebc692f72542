/*
 * Sends a command to the card through the Bluetooth LE service and reports the result to a
 * Handler. It posts 1130 when the reply starts with 90, and 1131 for any other reply or a
 * transport error. sendCommand cancels the request held in pendingTask, starts a new
 * CardPacketRequest and records it, and the callback clears the field once it has posted. Raw
 * replies, error codes and transport traces go to the Printer that the Context must implement.
 */
package com.melvirix.ecard.sdk.command;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.firmware.CardPacketRequest;
import com.melvirix.ecard.sdk.firmware.ResponseCallback;
import com.melvirix.ecard.sdk.firmware.TransportListener;
import com.melvirix.ecard.sdk.printer.Printer;
import com.melvirix.ecard.sdk.protocol.ReceiveBuffer;

import java.util.List;

public class CreditSender {
    private String tag = this.getClass().getSimpleName();
    private Printer printer = null;
    private Context context = null;
    /**
     * Last started request; the next sendCommand cancels it, and its callback clears it after
     * posting.
     */
    private CardPacketRequest pendingTask = null;

    /**
     * The cast requires the Context to implement Printer, otherwise construction throws
     * ClassCastException.
     */
    public CreditSender(Context context) {
        this.context = context;
        printer = (Printer)context;
    }

    public void sendCommand(List<byte[]> payloads, ReceiveBuffer receivedBuffer, BluetoothLeService mBluetoothLeService, final Handler handler) {
        // Without a service nothing is sent and no message reaches the handler.
        if(mBluetoothLeService == null) {
            Logger.info(tag, "wait bluetooth service");
            return;
        } else {
            if(pendingTask != null) {
                pendingTask.cancel();
            }

            CardPacketRequest request = new CardPacketRequest(payloads, receivedBuffer, new ResponseCallback() {
                @Override
                public void onResponse(Object response) {
                    handleResponse((String)response);
                }

                @Override
                public void onError(int errorCode) {
                    printLog("----  2222 RX raw ---");
                    printLog("ERROR " + errorCode);
                    printLog("---------------");
                    // As in handleResponse, a null handler drops the result.
                    if(handler != null) {
                        // This is the same 1131 as a rejected reply, so the handler sees transport
                        // errors and refusals alike.
                        Message.obtain(handler, 1131).sendToTarget();
                    }
                    pendingTask = null;
                }

                @Override
                public void onSuccess() {

                }

                public void handleResponse(String rx) {
                    printLog("---- RX raw ---");
                    printLog(rx);
                    printLog("---------------");
                    if (handler != null) {
                        // The status word leads the reply, so only a first byte 90 counts as
                        // success.
                        if (rx.startsWith("90")) {
                            Message.obtain(handler, 1130).sendToTarget();
                        } else {
                            Message.obtain(handler, 1131).sendToTarget();
                        }
                    }
                    pendingTask = null;
                }
            });

            request.setTransportListener(transportListener);
            request.start(mBluetoothLeService);
            // The request is recorded after start, so the next call's cancel reaches it.
            pendingTask = request;
        }
    }

    /**
     * Passes each transport trace string from the request to the Printer.
     */
    private final TransportListener transportListener = new TransportListener() {
        @Override
        public void onTransport(String s) {
            printLog(s);
        }
    };

    private void printLog(String s){
        printer.print(s);
    }
}
