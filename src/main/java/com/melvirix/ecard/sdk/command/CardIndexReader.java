/*
 * Asks the device for the indexes of stored cards of one kind and passes them to a Handler as
 * integers. The reply is a space-separated list of hex tokens, and each token is decoded as UTF-8.
 * From the sixth token on, tokens are paired into entries joined by commas, then parsed with
 * Integer.valueOf into a list. That list is stored in the membership or credit slot of a fresh
 * CardSyncData chosen by isCardBrand. Each send cancels a request still pending on this instance,
 * and the callbacks clear task.
 */
package com.melvirix.ecard.sdk.command;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.card.HexUtil;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.CardSyncData;
import com.melvirix.ecard.sdk.firmware.CardPacketRequest;
import com.melvirix.ecard.sdk.firmware.ResponseCallback;
import com.melvirix.ecard.sdk.firmware.TransportListener;
import com.melvirix.ecard.sdk.printer.Printer;
import com.melvirix.ecard.sdk.protocol.ReceiveBuffer;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Requests the list of card indexes and reports them to the Handler as message 1122 with a
 * CardSyncData, or 1123 on failure.
 */
public class CardIndexReader {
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

    public CardIndexReader(Context context) {
        this.context = context;
        // The Context must implement Printer, or this cast throws ClassCastException.
        this.printer = (Printer) this.context;
    }

    public void sendCardIndexRequest(List<byte[]> data, ReceiveBuffer rb, final boolean isCardBrand, BluetoothLeService mBleService, final Handler handler) {
        // Created per call and captured by the callback, so each reply sends its own object.
        final CardSyncData cardData = new CardSyncData();

        if (mBleService == null) {
            Logger.info(tag,"wait bluetooth service");
            return;
        }
        if (task != null) {
            task.cancel();
        }
        CardPacketRequest r = new CardPacketRequest(data, rb, new ResponseCallback() {
            @Override
            public void onResponse(Object resp) {
                String msg = (String)resp;
                log("---- RX raw ---");
                log(msg);
                log("---------------");

                if (handler != null) {
                    // The status word leads the reply, so only a first byte 90 counts as success.
                    if (msg.startsWith("90")) {
                        String[] mdatas = msg.split(" ");
                        String str = "";
                        int x = 0;
                        // indexes start at the sixth token and are joined into a comma separated list
                        for (String s : mdatas) {
                            byte[] mdata = HexUtil.hexToBytes(s);
                            Logger.info(tag, "#### onResponse mdata : " + mdata);
                            // Every token is decoded and logged, but only tokens past the fifth
                            // are kept.
                            String test = null;
                            try {
                                test = new String(mdata, "UTF-8");
                            } catch (UnsupportedEncodingException e1) {
                                e1.printStackTrace();
                            }
                            Logger.info(tag, "#### onResponse aaaa : " + test);
                            if (x > 4) {
                                try {
                                    // Worked example: with decoded tokens 5 to 8 being 0, 1, 0 and
                                    // 2, str grows to 0, 01, 01,0 and then 01,02; even positions
                                    // append, and odd ones start a new entry after a comma.
                                    if (x == 5) {
                                        str = new String(mdata, "UTF-8");
                                    } else {
                                        if (x % 2 == 0) {
                                            str += new String(mdata, "UTF-8");
                                        } else if (x != 3) {
                                            str += ",";
                                            str += new String(mdata, "UTF-8");
                                        }
                                        Logger.debug(tag, "onResponse test11 cardIndex : " + str);
                                    }
                                } catch (UnsupportedEncodingException e1) {
                                    e1.printStackTrace();
                                }
                            }
                            x++;
                        }

                        ArrayList<Integer> arrType = new ArrayList<Integer>();
                        // Parsing 01,02 yields 1 and 2. A reply with no tokens past the fifth
                        // leaves str empty, and Integer.valueOf of an empty string throws, so it
                        // reports 1123 rather than an empty list.
                        String[] strStr = str.split(",");
                        try {
                            for (String s : strStr) {
                                int n = Integer.valueOf(s);
                                arrType.add(n);
                            }
                        } catch (NumberFormatException e) {
                            Logger.debug(tag, "onResponse malformed card index");
                            handler.sendMessage(Message.obtain(handler, 1123));
                            // Cleared here because the return skips the clear at the end of
                            // onResponse.
                            task = null;
                            return;
                        }

                        if (isCardBrand) {
                            Logger.debug(tag, "onResponse cardIndex 1111111: " + str);
                            cardData.isMembershipIndexLoaded = true;
                            // Only the slot for the requested kind is filled; the other keeps
                            // CardSyncData's defaults.
                            cardData.mArrayMembershipIndex = arrType;
                        } else {
                            Logger.debug(tag, "onResponse cardIndex 222222: " + str);
                            cardData.isCreditIndexLoaded = true;
                            cardData.mArrayCreditIndex = arrType;
                        }
                        Logger.debug(tag, "onResponse cardIndex 33333333333333: " + str);
                        handler.sendMessage(Message.obtain(handler, 1122, cardData));

                    } else {
                        handler.sendMessage(Message.obtain(handler, 1123));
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
                    // Transport errors send the same 1123 as a rejected or malformed reply.
                    handler.sendMessage(Message.obtain(handler, 1123));
                }
                task = null;
            }

            @Override
            public void onSuccess() {

            }
        });
        r.setTransportListener(transportListener);
        r.start(mBleService);
        task = r;
    }

    private void log(String msg) {
        printer.print(msg);
    }

}
