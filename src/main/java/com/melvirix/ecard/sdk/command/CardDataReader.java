/*
 * Reads one stored card's fields from the device and hands them to a Handler. The reply text is
 * split on spaces into hex tokens; tokens after the first three are decoded as UTF-8 and joined
 * into one payload string. cardDataParsing then cuts that payload into fields by fixed widths and
 * two-digit length prefixes. A parsed card goes out as message 1124 with a CardSyncData whose
 * membership or credit slot is filled according to isCardBrand; any failure goes out as 1125. As
 * in the sibling request classes, one pending request is kept in task and replaced on each send.
 */
package com.melvirix.ecard.sdk.command;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.melvirix.ecard.logging.Logger;
import com.melvirix.ecard.sdk.card.CardData;
import com.melvirix.ecard.sdk.card.HexUtil;
import com.melvirix.ecard.sdk.core.BluetoothLeService;
import com.melvirix.ecard.sdk.data.CardSyncData;
import com.melvirix.ecard.sdk.data.CardResult;
import com.melvirix.ecard.sdk.firmware.CardPacketRequest;
import com.melvirix.ecard.sdk.firmware.ResponseCallback;
import com.melvirix.ecard.sdk.firmware.TransportListener;
import com.melvirix.ecard.sdk.printer.Printer;
import com.melvirix.ecard.sdk.protocol.ReceiveBuffer;

import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.regex.Pattern;

public class CardDataReader {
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

    public CardDataReader(Context context) {
        this.context = context;
        this.printer = (Printer) this.context;
    }

    /**
     * intPosition is not sent to the card; it is only echoed back in the CardResult of a failed
     * reply, so the Handler knows which card failed.
     */
    public void sendCardDataRequest(List<byte[]> data, ReceiveBuffer rb, final boolean isCardBrand, final int intPosition, BluetoothLeService mBleService, final Handler handler) {
        // Both result holders are created per call and captured by the callback, so replies to
        // different calls never share an object.
        final CardSyncData cardData = new CardSyncData();
        final CardResult cardResult = new CardResult();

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
                log("****");
                log("---------------");

                if (handler != null) {
                    // The status word leads the reply, so only a first byte 90 counts as success.
                    if (msg.startsWith("90")) {
                        String[] mdatas = msg.split(" ");
                        String str = "";
                        int x = 0;
                        // the first three tokens are the response header
                        for (String s : mdatas) {
                            byte[] tokenBytes = HexUtil.hexToBytes(s);

                            // With a reply of five tokens, x runs 0 to 4 and only the fourth and
                            // fifth tokens feed str.
                            if (x > 2) {
                                try {
                                    str += new String(tokenBytes, "UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    // A failed decode only prints a stack trace and leaves that
                                    // token out of str.
                                    e.printStackTrace();
                                }
                            }

                            x++;
                        }


                        // NumberFormatException from a bad length field and
                        // StringIndexOutOfBoundsException from a length pointing past the payload
                        // end both land in the catch, turning the reply into a 1125 failure.
                        boolean parsed = true;
                        try {
                            if (isCardBrand) {
                                // The valid flag is set before parsing, but on a parse failure
                                // cardData is never sent, so the flag does not reach the Handler.
                                cardData.isMembershipCardValid = true;
                                cardData.membershipCard = cardDataParsing(true, str);
                            } else {
                                cardData.isCreditCardValid = true;
                                cardData.creditCard = cardDataParsing(false, str);
                            }
                        } catch (NumberFormatException | IndexOutOfBoundsException e) {
                            Logger.debug(tag, "onResponse malformed card data");
                            parsed = false;
                        }

                        if (parsed) {
                            handler.sendMessage(Message.obtain(handler, 1124, cardData));
                        } else {
                            cardResult.mIsCardBrand = isCardBrand;
                            cardResult.mCardIndex = intPosition;
                            handler.sendMessage(Message.obtain(handler, 1125, cardResult));
                        }

                    } else {
                        Logger.debug(tag, "onResponse NEW_MSG_GET_CARD_DATA_FAIL ddddd: ");
                        cardResult.mIsCardBrand = isCardBrand;
                        cardResult.mCardIndex = intPosition;
                        handler.sendMessage(Message.obtain(handler, 1125, cardResult));
                    }
                }
                task = null;
            }

            @Override
            public void onError(int msg) {
                log("----  2222 RX raw ---");
                log("ERROR " + msg);
                log("---------------");

                // As in onResponse, a null handler drops the result; the message carries no
                // CardResult.
                if (handler != null) {
                    // Unlike the other failure paths, this 1125 carries no obj, so msg.obj is null
                    // for the Handler.
                    handler.sendMessage(Message.obtain(handler, 1125));
                }
                task = null;
            }

            @Override
            public void onSuccess() {

            }
        });
        r.setTransportListener(transportListener);
        // The reply frames carry the card's number and codes, so they are not printed.
        r.setVerbose(false);
        r.start(mBleService);
        task = r;
    }

    /**
     * Parses the decoded payload into a CardData: 2-char index, 2-digit name length and name,
     * 2-digit number length and number, then fields that depend on isCardBrand.
     */
    public CardData cardDataParsing(boolean isCardBrand, String mData) {

        // Every substring here uses absolute offsets, so each field's position depends on all the
        // lengths read before it.
        CardData cardData = new CardData();

        // fields are stored as a 2-digit length followed by the value
        int index = 0;
        int length = 0;
        // cardIndexPadding is the width of the index and of every length prefix; the barcode type
        // and the fourDbc length are one character wide instead.
        int cardIndexPadding = 2;
        int cardNameLength = 0;
        String mCardName = "";

        int cardNumberLength = 0;
        String mCardNumber = "";

        int cardBrandLengthSPosition = 0;
        int cardBrandNameStart = 0;
        int cardBrandLengthEnd = 0;
        int cardBrandLength = 0;

        Logger.debug(tag, "cardDataParsing mData.toString() : ****");
        // length stays 0, so the card index is always the first two characters.
        String strCardIndex = mData.substring(length, length + cardIndexPadding);
        Logger.debug(tag, "cardDataParsing strCardIndex : " + strCardIndex);
        cardData.setCardIndex(strCardIndex);
        Logger.debug(tag, "cardDataParsing strCardIndex : " + strCardIndex);

        index = length + cardIndexPadding;

        // Integer.valueOf rejects spaces or letters with NumberFormatException, which the caller
        // catches; a signed value such as -1 parses and then fails in substring.
        cardNameLength = Integer.valueOf(mData.substring(index, index + cardIndexPadding));
        Logger.debug(tag, "cardDataParsing nameLength : " + cardNameLength);
        index += cardIndexPadding;
        Logger.debug(tag, "cardDataParsing index : " + index);

        mCardName = mData.substring(index, index + cardNameLength);

        cardData.setCardName(mCardName);
        Logger.debug(tag, "cardDataParsing mCardName : " + mCardName);

        index += cardNameLength;
        Logger.debug(tag, "cardDataParsing index + nameLength : " + index);
        cardNumberLength = Integer.valueOf(mData.substring(index, index + cardIndexPadding));
        index += cardIndexPadding;
        Logger.debug(tag, "cardDataParsing cardNumberLength : " + cardNumberLength);
        Logger.debug(tag, "cardDataParsing index : " + index);

        mCardNumber = mData.substring(index, index + cardNumberLength);
        cardData.setCardNumber(mCardNumber);
        Logger.debug(tag, "cardDataParsing getCardNumber : ****");

        // Membership example: payload 0104Shop0612345603ABC2049876 gives index 01, name Shop
        // (characters 4 to 8), number 123456 (10 to 16), brand length 03 (16 to 18), brand ABC (18
        // to 21), barcode type 2 at 21, then length 04 (22 to 24) and membership number 9876.
        if (isCardBrand) {
            // index still points at the number's start here, so the brand length is read just past
            // the number without moving index first.
            int cardBrandLengthStart = index + cardNumberLength;
            cardBrandLengthEnd = cardBrandLengthStart + cardIndexPadding;
            cardBrandLengthSPosition = Integer.valueOf(mData.substring(cardBrandLengthStart, cardBrandLengthEnd));
            cardBrandNameStart = cardBrandLengthEnd;

            index = cardBrandLengthEnd + cardBrandLengthSPosition;
            cardData.setBrand(mData.substring(cardBrandNameStart, index));
            Logger.debug(tag, "cardDataParsing index +cardBrandLength index : " + index);
            Logger.debug(tag, "cardDataParsing getCdBrdName : " + cardData.getBrand());
            Logger.debug(tag, "cardDataParsing index : " + index);

            Logger.debug(tag, "cardDataParsing mData.length() : " + mData.length());
            // A payload that ends right after the brand skips both trailing fields and gets
            // barcode type 1.
            if (index < mData.length()) {

                //input mode
                cardData.setBarcodeType(Integer.valueOf(mData.substring(index, index + cardIndexPadding - 1)));
                index += cardIndexPadding - 1;
                Logger.debug(tag, "cardDataParsing getIntInputMode : " + cardData.getBarcodeType());

                //MJIS2Number
                int intJis2Length = Integer.valueOf(mData.substring(index, index + cardIndexPadding));
                Logger.debug(tag, "cardDataParsing intJis2Length : " + intJis2Length);
                index += cardIndexPadding;
                // A zero length leaves the membership number as CardData sets it by default.
                if (intJis2Length > 0) {
                    cardData.setMembershipNumber(mData.substring(index, index + intJis2Length));
                    Logger.debug(tag, "cardDataParsing mJis2Number : ****");
                }

            } else {
                // default inputMode is 1
                cardData.setBarcodeType(1);
            }
        } else {
            // Credit layout after the number: expiry takes five characters, CVC three, brand
            // length two, then the brand; for a number ending at 16 that puts expiry at 16 to 21,
            // CVC at 21 to 24 and the brand length at 24 to 26.
            index += cardNumberLength;
            Logger.debug(tag, "cardDataParsing index + cardNumberLength : " + index);
            String mCardDate = mData.substring(index, index + 5);
            cardData.setExpiry(mCardDate);
            Logger.debug(tag, "cardDataParsing mCardDate : ****");
            index += 5;

            cardData.setCvc(mData.substring(index, index + 3));
            Logger.debug(tag, "cardDataParsing CVC: ****");
            index += 3;
            cardBrandLength = Integer.valueOf(mData.substring(index, index + cardIndexPadding));
            Logger.debug(tag, "cardDataParsing cardBrandLength : " + cardBrandLength);
            index += cardIndexPadding;

            cardData.setBrand(mData.substring(index, index + cardBrandLength));
            Logger.debug(tag, "cardDataParsing index 111111111111 : " + index);
            Logger.debug(tag, "cardDataParsing  22222 index + cardBrandLength  : " + index + cardBrandLength);

            Logger.debug(tag, "cardDataParsing getCdBrdName: " + mData.substring(index, index + cardBrandLength));
            Logger.debug(tag, "cardDataParsing getCdBrdName : " + cardData.getBrand());
            index += cardBrandLength;
            Logger.debug(tag, "cardDataParsing 2222222222 index  : " + index);
            Logger.debug(tag, "cardDataParsing 2222222222 mData.length()  : " + mData.length());

            // If the payload ends at the brand, fourDbc keeps CardData's default; when present,
            // its one-digit length allows at most nine characters.
            if (mData.length() > index) {

                int fourDbcLength = Integer.valueOf(mData.substring(index, index + 1));
                Logger.debug(tag, "cardDataParsing fourDbcLength: " + fourDbcLength);
                Logger.debug(tag, "cardDataParsing fourDbcLength index : " + index);
                Logger.debug(tag, "cardDataParsing fourDbcLength length : " + mData.length());
                index += 1;
                if (fourDbcLength > 0) {
                    cardData.setFourDbc(mData.substring(index, index + fourDbcLength));
                    // Any non-digit character clears the value instead of keeping a partial one.
                    if (!Pattern.matches("^[0-9]*$", cardData.getFourDbc())) {
                        cardData.setFourDbc("");
                    }
                    Logger.debug(tag, "cardDataParsing getCard4DBC: ****");

                } else {
                    cardData.setFourDbc("");
                }
            }
        }

        return cardData;

    }


    private void log(String msg) {
        printer.print(msg);
    }

}
