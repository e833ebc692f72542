/*
 * Sends the given segments through a CardPacketRequest and maps the outcome to one Handler
 * message: 740 for a reply starting with 90, and 750 for any other reply. Transport errors send
 * 750, or 770 when isOfflineMode is set. Reply and transport text go to the Printer, which the
 * Context must implement, and replies are also written to Logger. Each instance keeps one pending
 * request, cancelling it when a new send starts.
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

public class RecordRequest {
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

    public RecordRequest(Context context) {
        this.context = context;
        // The Context must implement Printer, or this cast throws ClassCastException.
        this.printer = (Printer) this.context;
    }

    public void sendRecordRequest(List<byte[]> mSegmentIssueEcard, ReceiveBuffer mRBRecord, final boolean isOfflineMode,
                        BluetoothLeService mBleService, final Handler handler) {
        Logger.info(tag, "performRequest");
        // mSegmentIssueEcard must not be null: size() is called before the service check and
        // before anything is sent.
        Logger.info(tag, "segments: " + mSegmentIssueEcard.size());

        // No service means no send and no Handler message, though the two lines above have already
        // been logged.
        if (mBleService == null) {
            Logger.info(tag,"wait bluetooth service");
            return;
        }
        // Cancels a request still pending on this instance so only the newest one reports.
        if (task != null) {
            task.cancel();
        }
        CardPacketRequest r = new CardPacketRequest(mSegmentIssueEcard, mRBRecord, new ResponseCallback() {
            @Override
            public void onResponse(Object resp) {
                String msg = (String)resp;
                log("---- RX raw ---");
                log(msg);
                log("---------------");
                Logger.debug(tag, "onResponse RX : " + msg);

                if (handler != null) {
                    // The status word leads the reply, so only a first byte 90 counts as success.
                    if (msg.startsWith("90")) {
                        handler.sendMessage(Message.obtain(handler, 740));
                    } else {
                        handler.sendMessage(Message.obtain(handler, 750));
                    }
                }
                // Cleared after the message is sent, so a later send finds nothing to cancel.
                task = null;
            }

            @Override
            public void onError(int msg) {
                log("---- RX raw ---");
                log("ERROR " + msg);
                log("---------------");
                // A transport error in offline mode sends 770 instead of 750, so the handler can
                // tell the two cases apart; as in onResponse, a null handler drops the result.
                if (handler != null) {
                    if (isOfflineMode) {
                        handler.sendMessage(Message.obtain(handler, 770));
                    } else {
                        handler.sendMessage(Message.obtain(handler, 750));
                    }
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

    private void log(String msg) {
        printer.print(msg);
    }

}
