/*
 * Sends a command to the card through the Bluetooth LE service and reports the result to a
 * Handler, using one of two pairs of message codes chosen by isMembership. When isMembership is
 * true, success posts 22 and failure posts 23. When it is false, success posts 20 and failure
 * posts 21. In both cases a transport error posts the failure code of the chosen pair. sendCommand
 * cancels the request held in pendingTask, starts a new CardPacketRequest and records it. Traffic
 * is printed through the Printer that the Context must implement, and replies are also written to
 * the debug log.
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

public class MembershipSender {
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
    public MembershipSender(Context context) {
        this.context = context;
        printer = (Printer)context;
    }

    /**
     * isMembership is captured per call, so each request keeps its own pair of codes even if a
     * later call passes a different flag.
     */
    public void sendCommand(List<byte[]> payloads, ReceiveBuffer receivedBuffer, final boolean isMembership, BluetoothLeService mBluetoothLeService, final Handler handler) {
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
                        // Errors follow the same pair as replies: 23 when isMembership is true, 21
                        // when it is false.
                        if(isMembership){
                            Message.obtain(handler, 23).sendToTarget();
                        }else {
                            Message.obtain(handler, 21).sendToTarget();
                        }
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
                    Logger.debug(tag, "onResponse RX : " + rx);
                    if(handler != null){
                        // Both branches take success from the status word that leads the reply
                        // (first byte 90); only the message codes differ.
                        if(isMembership) {
                            Logger.debug(tag, "onResponse RX  isMembership  $ccccccccccccccccccc$$$ : " + rx);
                            if(rx.startsWith("90")) {
                                Logger.debug(tag, "onResponse RX  isMembership  $$$$ : " + rx);
                                Message.obtain(handler, 22).sendToTarget();
                            }else {
                                Message.obtain(handler, 23).sendToTarget();
                            }
                        }else {
                            if(rx.startsWith("90")){
                                Message.obtain(handler, 20).sendToTarget();
                            }else {
                                Message.obtain(handler, 21).sendToTarget();
                            }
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
