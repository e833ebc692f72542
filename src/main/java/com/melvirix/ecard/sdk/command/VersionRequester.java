/*
 * Reads the card's version block and reports it both to a BatteryCallback and to the caller's
 * Handler. Each call cancels any request still held in the request field, then starts a
 * CardPacketRequest for the given APDUs. A reply starting with "90" is split into hex tokens, and
 * three dotted versions plus an optional model name are parsed from fixed positions. They are
 * joined as "firm/hard/ble/model", passed to onSuccessListener and posted as message 901. Any
 * other status, an error callback or a parse failure posts 902. Both callback paths clear the
 * request field afterwards.
 */
package com.melvirix.ecard.sdk.command;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.protocol.ReceiveBuffer;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.CardManager.BatteryCallback;
import com.melvirix.ecard.sdk.firmware.CardPacketRequest;
import com.melvirix.ecard.sdk.firmware.ResponseCallback;
import com.melvirix.ecard.sdk.firmware.TransportListener;
import com.melvirix.ecard.sdk.card.HexUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Pattern;

public class VersionRequester {


    private Context context;
    private CardPacketRequest request;
    private String tag = getClass().getSimpleName();

    public VersionRequester(Context context) {
        this.context = context;
    }

    /**
     * When the reply succeeds, a null mCallback throws inside the outer try, so the result is
     * reported as 902 instead of 901.
     */
    public void requestVersion(final List<byte[]> apduList, final ReceiveBuffer buffer, final BatteryCallback mCallback, BluetoothLeService bleService, final Handler handler) {
        if (bleService == null) {
            Logger.error(tag, "wait bluetooth service");
            return;
        }

        // Only one request per requester is kept live; the older one is cancelled before the new
        // one starts.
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
                // As in handleResponse, a null handler drops the result.
                if (handler != null) {
                    Message.obtain(handler, 902).sendToTarget();
                }
                request = null;
            }

            @Override
            public void onResponse(Object data) {
                handleResponse((String) data);
            }

            public void handleResponse(String data) {

                log("---- RX raw ---");
                log(data);
                log("---------------");


                if (handler != null) {
                    // The status word leads the reply, so only a first byte 90 counts as success.
                    if (data.startsWith("90")) {


                        // Token layout as read below: 0 is the status, 1 is skipped, 2–4 are
                        // firmware, 5–7 hardware, 8–10 BLE, 11–12 a two-byte field, and 13 onward
                        // the model name. For example, tokens 2–4 of "01 02 0A" give firmware
                        // "1.2.10".
                        String[] bytes = data.split(" ");

                        String strVersionInfo = "";
                        String strHardVersion = "";
                        String strBleVersion = "";
                        String strFirmVersion = "";

                        /**
                         [벤더 버전 읽기 SW > HW > BLE]

                         90 : 처리 성공
                         **/
                        String strModelName = "";
                        try {
                            // Each field is one byte, its hex token read in base 16 ("0A" is 10).
                            // A reply shorter than 11 tokens throws here and becomes a 902.
                            strFirmVersion = Integer.valueOf(bytes[2], 16) + "." + Integer.valueOf(bytes[3], 16) + "." + Integer.valueOf(bytes[4], 16);
                            strHardVersion = Integer.valueOf(bytes[5], 16) + "." + Integer.valueOf(bytes[6], 16) + "." + Integer.valueOf(bytes[7], 16);
                            strBleVersion = Integer.valueOf(bytes[8], 16) + "." + Integer.valueOf(bytes[9], 16) + "." + Integer.valueOf(bytes[10], 16);

                            // A failure while reading the name is caught here, so the three
                            // version numbers are still reported.
                            try {

                                String strModelNameTemp = "";
                                // More than 12 tokens means tokens 11 and 12 both exist; their
                                // decoded text goes into strModelNameTemp, which is only logged.
                                if (data.split(" ").length > 12) {

                                    // check Char Length count
                                    for (int i = 11; i < 13; i++) {
                                        byte[] temp = HexUtil.hexToBytes(data.split(" ")[i]);
                                        try {
                                            strModelNameTemp = strModelNameTemp + new String(temp, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                Logger.debug(tag, "onResponse intModelNameLength : " + strModelNameTemp);

                                // Each token from 13 on is decoded on its own as UTF-8 and
                                // appended. For example, tokens "41 42" give "AB".
                                if (data.split(" ").length > 13) {
                                    // read model name characters
                                    for (int i = 13; i < data.split(" ").length; i++) {
                                        byte[] temp = HexUtil.hexToBytes(data.split(" ")[i]);
                                        try {
                                            strModelName = strModelName + new String(temp, "UTF-8");
                                        } catch (UnsupportedEncodingException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }

                                // The pattern allows only letters, digits, '&' and '-'. Any other
                                // decoded character, such as a space or a NUL, blanks the whole
                                // name, while an empty name still matches because of '*'.
                                boolean isNullCheck = Pattern.matches("^[a-zA-Z0-9&-]*$", strModelName);

                                Logger.debug(tag, "onResponse strModelName : " + strModelName);
                                Logger.debug(tag, "onResponse  isNullCheck : " + isNullCheck);
                                if(!isNullCheck){
                                    strModelName = "";
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }


                            // For example, this gives "1.2.10/0.1.0/2.0.3/AB". An empty name
                            // leaves a trailing slash, as in "1.2.10/0.1.0/2.0.3/".
                            strVersionInfo = strFirmVersion + "/" + strHardVersion + "/" + strBleVersion + "/" + strModelName;


                            // The callback runs before the 901 message. If it throws, the outer
                            // catch posts 902 and no 901 is sent.
                            mCallback.onSuccessListener(strVersionInfo);
                            Logger.debug(tag, "onSuccess strBleVer : " + strBleVersion);

                            Message.obtain(handler, 901, strVersionInfo).sendToTarget();

                        } catch (Exception e) {
                            e.printStackTrace();
                            // A short reply or a token that is not hex ends up here.
                            Message.obtain(handler, 902).sendToTarget();
                        }

                    } else {
                        Message.obtain(handler, 902).sendToTarget();
                    }
                }
                // The field is cleared even when handler is null and nothing was posted.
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
     * The empty body discards all raw traffic and reply logging in this class.
     */
    private void log(String string) {
        // logging is disabled
    }


}
