/*
 * Sends prepared write segments to the card and reports 700 when the reply starts with 90, or 710
 * for any other reply or a transport error. Reply text goes both to the Printer, which the Context
 * must implement, and to Logger. Each send cancels a request still pending on this instance, and
 * both callbacks clear task.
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

public class CardWriteRequest {
    private CardPacketRequest task;
    private Context context;
    private Printer printer;

    private String tag = getClass().getSimpleName();

    private final TransportListener transportListener = new TransportListener() {
        @Override
        public void onTransport(String msg) {
            log(msg);
        }
    };

    public CardWriteRequest(Context context) {
        this.context = context;
        // Any Context that does not implement Printer throws ClassCastException here.
        this.printer = (Printer) this.context;
    }

    public void sendCardWriteRequest(List<byte[]> mSegmentCardWrite, ReceiveBuffer mRBCardWrite, final boolean isNewCard, BluetoothLeService mBleService, final Handler handler) {
        // No service means nothing is sent and no message reaches the Handler.
        if (mBleService == null) {
            Logger.info(tag,"wait bluetooth service");
            return;
        }
        if (task != null) {
            task.cancel();
        }
        CardPacketRequest r = new CardPacketRequest(mSegmentCardWrite, mRBCardWrite, new ResponseCallback() {
            @Override
            public void onResponse(Object resp) {
                String msg = (String)resp;
                log("---- RX raw ---");
                log(msg);
                log("---------------");
                // The reply is logged in full here, even when no Handler is set.
                Logger.debug(tag, "onResponse RX : " + msg);

                // A null handler drops the result, but the reply text has already been printed and
                // logged.
                if (!(handler == null)) {
                    if (handler != null) {
                        // The status word leads the reply, so only a first byte 90 counts.
                        if (msg.startsWith("90")) {
                            handler.sendMessage(Message.obtain(handler, 700));
                        } else {
                            handler.sendMessage(Message.obtain(handler, 710));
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
                if (handler != null) {
                    // Transport errors report the same 710 as a rejected reply, so the Handler
                    // can't tell the two apart.
                    handler.sendMessage(Message.obtain(handler, 710));
                }
                task = null;
            }

            @Override
            public void onSuccess() {

            }
        });
        r.setTransportListener(transportListener);
        r.start(mBleService);
        // Kept so a later send can cancel this one while it is still pending.
        task = r;
    }

    private void log(String msg) {
        printer.print(msg);
    }

}
