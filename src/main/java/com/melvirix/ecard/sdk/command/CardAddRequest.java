/*
 * Runs one card request over the Bluetooth service and reports its outcome to a Handler as a bare
 * message code. The caller supplies the pre-split segments and the ReceiveBuffer, and a
 * CardPacketRequest sends them and calls back with the reply text or an error code. Each instance
 * keeps at most one pending request in task: a new send cancels the old one, and both callbacks
 * clear it. Transport and reply text go to the Printer that the Context must also be.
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

/**
 * Sends a card name change and reports the result: membership cards get 820 or 830, payment
 * cards 800 or 810, for success or failure.
 */
public class CardAddRequest {
    private CardPacketRequest task;
    private Context context;
    private Printer printer;

    private String tag = getClass().getSimpleName();

    /**
     * Forwards each transport message to the Printer, so link traffic is printed next to the RX
     * text.
     */
    private final TransportListener transportListener = new TransportListener() {
        @Override
        public void onTransport(String msg) {
            log(msg);
        }
    };

    public CardAddRequest(Context context) {
        this.context = context;
        // The Context must implement Printer; any other Context throws ClassCastException here.
        this.printer = (Printer) context;
    }

    public void sendCardAddRequest(List<byte[]> mSegmentCardAdd, ReceiveBuffer mRBCardAdd, final boolean isMembership, BluetoothLeService mBleService, final Handler handler) {
        // Without a service nothing is sent and the Handler gets no message at all.
        if (mBleService == null) {
            Logger.debug(tag, "################## mBleService");
            return;
        }
        // Only one request per instance runs, so an earlier one still pending is cancelled before
        // the new one is built.
        if (task != null) {
            task.cancel();
        }
        CardPacketRequest r = new CardPacketRequest(mSegmentCardAdd, mRBCardAdd, new ResponseCallback() {
            @Override
            public void onResponse(Object resp) {
                String msg = (String)resp;
                log("---- RX raw ---");
                log(msg);
                log("---------------");

                // A null handler drops the result; the status word leads the reply, so only a
                // first byte 90 counts as success.
                if (handler != null) {
                    if (msg.startsWith("90")) {
                        Logger.info(CardAddRequest.this.tag, "#### mCardAddData DDDDDDDDDDD  90: ");
                        if (isMembership) {
                            handler.sendMessage(Message.obtain(handler, 820));
                        } else {
                            handler.sendMessage(Message.obtain(handler, 800));
                        }
                    } else {
                        if (isMembership) {
                            handler.sendMessage(Message.obtain(handler, 830));
                        } else {
                            handler.sendMessage(Message.obtain(handler, 810));
                        }
                    }
                }
                task = null;
            }

            @Override
            public void onError(int msg) {
                log("---- RX raw ---");
                log("ERROR " + msg);
                log("---------------");
                // A transport error reports the same failure code that a reply not starting with
                // 90 gives, so the Handler can't tell the two apart.
                task = null;
                if (handler != null) {
                    if (isMembership) {
                        handler.sendMessage(Message.obtain(handler, 830));
                    } else {
                        handler.sendMessage(Message.obtain(handler, 810));
                    }
                }
            }

            @Override
            public void onSuccess() {

            }
        });
        r.setTransportListener(transportListener);
        r.start(mBleService);
        // Kept so the next send can cancel this request while it is pending; the callbacks set it
        // back to null.
        task = r;
    }

    private void log(String msg) {
        printer.print(msg);
    }

}
