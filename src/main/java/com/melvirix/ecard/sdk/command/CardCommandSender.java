/*
 * Sends a command to the card through the Bluetooth LE service and reads a UTF-8 name out of the
 * reply, reporting through a CardManager.BatteryCallback instead of a Handler. sendCommand cancels
 * the request held in pendingTask, starts a new CardPacketRequest and records it; the callback
 * then decodes the reply. If the first space-separated token is exactly 90, onSuccessListener
 * receives the text after the first three bytes. Any other reply, or a transport error, calls
 * onFailListener. Raw traffic is printed through the Printer that the Context must implement.
 */
package com.melvirix.ecard.sdk.command;

import android.content.Context;

import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.card.HexUtil;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.CardManager;
import com.melvirix.ecard.sdk.firmware.CardPacketRequest;
import com.melvirix.ecard.sdk.firmware.ResponseCallback;
import com.melvirix.ecard.sdk.firmware.TransportListener;
import com.melvirix.ecard.sdk.printer.Printer;
import com.melvirix.ecard.sdk.protocol.ReceiveBuffer;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;

public class CardCommandSender {

    private String tag = this.getClass().getSimpleName();
    private Printer printer = null;
    private Context context = null;
    /**
     * Last started request; the next sendCommand cancels it, and it is cleared once its reply or
     * error has been reported.
     */
    private CardPacketRequest pendingTask = null;

    /**
     * The cast requires the Context to implement Printer, otherwise construction throws
     * ClassCastException.
     */
    public CardCommandSender(Context context) {
        this.context = context;
        printer = (Printer)context;
    }

    /**
     * Both the reply path and the error path call the callback without a null check, so callback
     * must not be null.
     */
    public void sendCommand(List<byte[]> payloads, ReceiveBuffer receivedBuffer, final CardManager.BatteryCallback callback, BluetoothLeService mBluetoothLeService) {
        // When the service is null no request starts and the callback is never called for this
        // call.
        if(mBluetoothLeService == null) {
            Logger.info(tag, "wait bluetooth service");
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
                    // The field is cleared before the callback runs, so a sendCommand made from
                    // onFailListener finds nothing to cancel.
                    pendingTask = null;
                    callback.onFailListener();
                }

                @Override
                public void onSuccess() {

                }

                public void handleResponse(String rx) {
                    printLog("---- RX raw ---");
                    printLog(rx);
                    printLog("---------------");
                    String[] rxtemp = rx.split(" ");
                    String strStoreName = "";
                    ByteArrayOutputStream nameBytes = new ByteArrayOutputStream();
                    int i = 0;
                    // The whole first token must equal 90, not just start with it, so a reply
                    // whose first token is 9000 goes to onFailListener.
                    if(rxtemp[0].equals("90")){
                        // everything after the first three hex bytes is UTF-8 text
                        for(String elem : rxtemp) {
                            byte[] rx_byte = HexUtil.hexToBytes(elem);
                            // Bytes at index 0 to 2 are skipped, so for "90 00 01 41 42" the name
                            // is "AB". The bytes are gathered and decoded together, so a multibyte
                            // UTF-8 character survives.
                            if(i > 2) {
                                nameBytes.write(rx_byte, 0, rx_byte.length);
                            }
                            i++;
                        }
                        // UTF-8 is a charset every Java platform must support, so the catch is not
                        // expected to run. A reply of three or fewer tokens gives an empty name.
                        try {
                            strStoreName = new String(nameBytes.toByteArray(), "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        callback.onSuccessListener(strStoreName);
                    }else{
                        callback.onFailListener();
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
     * Forwards each transport trace string from the request to the Printer.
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
