/*
 * Sends a status query to the card and reports only pass or fail: 1116 when the reply starts with
 * 90, and 1117 for any other reply or a transport error. It holds one pending CardPacketRequest at
 * a time, cancelling the previous one on each send and clearing it in both callbacks. Unlike the
 * sibling classes it keeps no Printer, so the Context need not implement one.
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
import com.melvirix.ecard.sdk.protocol.ReceiveBuffer;

import java.util.List;

public class CardStatusRequest {
    private CardPacketRequest task;
    private Context context;

    private String tag = getClass().getSimpleName();

    private final TransportListener transportListener = new TransportListener() {
        @Override
        public void onTransport(String msg) {
            log(msg);
        }
    };

    public CardStatusRequest(Context context) {
        // There is no cast to Printer here, so any Context works.
        this.context = context;
    }

    public void sendCardStatusRequest(List<byte[]> mSegmentGetCardStatus, ReceiveBuffer mRBCardStatus, BluetoothLeService mBleService, final Handler handler) {
        // With no service the call returns without sending anything to the Handler.
        if (mBleService == null) {
            Logger.info(tag,"wait bluetooth service");
            return;
        }
        // A new send cancels a request still pending on this instance before starting its own.
        if (task != null) {
            task.cancel();
        }
        CardPacketRequest r = new CardPacketRequest(mSegmentGetCardStatus, mRBCardStatus, new ResponseCallback() {
            @Override
            public void onResponse(Object resp) {
                String msg = (String)resp;
                log("---- RX raw ---");
                log(msg);
                log("---------------");

                if (handler != null) {
                    // The status word leads the reply, so only a first byte 90 counts as success.
                    if (msg.startsWith("90")) {
                        handler.sendMessage(Message.obtain(handler, 1116));
                    } else {
                        handler.sendMessage(Message.obtain(handler, 1117));
                    }
                }
                task = null;
            }

            @Override
            public void onError(int msg) {
                log("----  2222 RX raw ---");
                log("ERROR " + msg);
                log("---------------");

                // As in onResponse, a null handler drops the result.
                if (handler != null) {
                    handler.sendMessage(Message.obtain(handler, 1117));
                }
                task = null;
            }

            @Override
            public void onSuccess() {

            }
        });
        r.setTransportListener(transportListener);
        r.start(mBleService);
        // Stored so the next send can cancel it while it is still pending.
        task = r;
    }

    /**
     * Has no body, so transport and RX text passed here are not printed anywhere.
     */
    private void log(String msg) {
    }

}
