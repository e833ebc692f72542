/*
 * Requests two counts from the card through the Bluetooth LE service and posts them to a Handler
 * inside a CardSyncData. sendCommand cancels the request held in pendingTask, starts a new
 * CardPacketRequest and records it. The reply is a string of space-separated hex bytes and must
 * start with 90. Bytes from the third on are decoded and joined, two per value, into a
 * comma-separated list that is parsed as two decimal integers. All logging goes to discardLog,
 * which does nothing, so unlike the other senders this one needs no Printer from its Context.
 */
package com.melvirix.ecard.sdk.command;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.CardSyncData;
import com.melvirix.ecard.sdk.firmware.CardPacketRequest;
import com.melvirix.ecard.sdk.firmware.ResponseCallback;
import com.melvirix.ecard.sdk.firmware.TransportListener;
import com.melvirix.ecard.sdk.protocol.ReceiveBuffer;
import com.melvirix.ecard.sdk.card.HexUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public class CardSyncSender {
    private String tag = this.getClass().getSimpleName();
    private Context context = null;
    /**
     * Last started request; the next sendCommand cancels it, and each callback clears it after
     * posting 1120 or 1121.
     */
    private CardPacketRequest pendingTask = null;

    public CardSyncSender(Context context) {
        this.context = context;
    }

    /**
     * On success it sends 1120 with a fresh CardSyncData carrying the two counts. On failure or
     * transport error it sends 1121.
     */
    public void sendCommand(List<byte[]> payloads, ReceiveBuffer receivedBuffer, BluetoothLeService mBluetoothLeService, final Handler handler) {
        // A new object is made per call, so a CardSyncData already posted to the handler is never
        // overwritten by a later request.
        final CardSyncData mCardSyncData = new CardSyncData();
        if(mBluetoothLeService == null) {
            Logger.info(tag, "wait bluetooth service");
            // With no service, no request starts and no message is posted.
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
                    discardLog("----  2222 RX raw ---");
                    discardLog("ERROR " + errorCode);
                    discardLog("---------------");
                    // As in handleResponse, a null handler drops the result.
                    if(handler != null) {
                        Message.obtain(handler, 1121).sendToTarget();
                    }
                    pendingTask = null;
                }

                @Override
                public void onSuccess() {

                }

                public void handleResponse(String rx) {
                    discardLog("---- RX raw ---");
                    discardLog(rx);
                    discardLog("---------------");
                    if(handler != null){
                        // The status word leads the reply, so only a first byte 90 counts as
                        // success; the parsing below expects the exact layout.
                        if(rx.startsWith("90")){
                            String[] rxTemp = rx.split(" ");
                            String strCardSync = "";
                            int i = 0;
                            // from the third byte on, every even position starts a new comma-separated value
                            for(String elem : rxTemp) {
                                byte[] rx_byte = HexUtil.hexToBytes(elem);
                                // i > 1 drops the status bytes at positions 0 and 1. Position 2
                                // opens the first value with no leading comma.
                                if(i > 1) {
                                    try {
                                        // Each byte is decoded on its own, so a multibyte UTF-8
                                        // character is split apart and cannot form a valid number.
                                        String rx_nameBuf = new String(rx_byte, "UTF-8");
                                        if( (i % 2) == 0) {
                                            if(i != 2){
                                                rx_nameBuf = strCardSync + "," + rx_nameBuf;
                                            }
                                        }else {
                                            rx_nameBuf = strCardSync + rx_nameBuf;
                                        }
                                        strCardSync = rx_nameBuf;
                                    } catch (UnsupportedEncodingException e) {
                                        e.printStackTrace();
                                    }
                                }
                                i++;
                            }
                            ArrayList<Integer> items = new ArrayList<Integer>();
                            // An empty strCardSync, from a reply of two or fewer tokens, splits
                            // into one empty piece. Parsing that piece fails, so the result is
                            // 1121.
                            String temp[] = strCardSync.split(",");
                            // Each piece must be a decimal string and at least two values are
                            // needed, or the reply is reported as 1121. An odd trailing byte is
                            // appended to the last value; values beyond the second are ignored.
                            try {
                                for(String elem : temp)
                                    items.add(Integer.valueOf(elem));

                                mCardSyncData.intCreditCount = items.get(0);
                                mCardSyncData.intMembershipCount = items.get(1);
                            } catch (NumberFormatException | IndexOutOfBoundsException e) {
                                // This post is already inside the handler null check, and
                                // returning here skips the 1120 post below.
                                Message.obtain(handler, 1121).sendToTarget();
                                pendingTask = null;
                                return;
                            }
                            Logger.debug(tag, "onResponse mCardSyncData.intCreditCount : " + mCardSyncData.intCreditCount);
                            Logger.debug(tag, "onResponse mCardSyncData.intMembershipCount : " + mCardSyncData.intMembershipCount);
                            // obj carries the CardSyncData, so the handler reads intCreditCount
                            // and intMembershipCount from the message.
                            Message.obtain(handler, 1120, mCardSyncData).sendToTarget();
                        }else {
                            Message.obtain(handler, 1121).sendToTarget();
                        }
                    }
                    pendingTask = null;
                }
            });

            request.setTransportListener(transportListener);
            request.start(mBluetoothLeService);
            pendingTask = request;
        }
    }

    /**
     * Sends transport traces to discardLog, so they are dropped.
     */
    private final TransportListener transportListener = new TransportListener() {
        @Override
        public void onTransport(String s) {
            discardLog(s);
        }
    };

    /**
     * The body is empty, so every log call in this class throws its text away.
     */
    private void discardLog(String s){
    }
}
