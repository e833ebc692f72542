/*
 * Builds outgoing card requests as lists of 20-byte frames. Each method turns its arguments into a
 * short payload of digits and text, usually led by a "1" or "0" flag taken from isOn. The payload
 * is encoded in the platform default charset and handed to FrameBuilder with start byte 0x02 and a
 * command byte, which splits it into 15-byte pieces. Requests that take no arguments send an empty
 * payload, which gives a single frame with a zeroed data area.
 */
package com.melvirix.ecard.sdk.protocol;

import com.melvirix.ecard.logging.Logger;
import java.util.List;

public class CardCommands {

    /**
     * These four strings are the flag and fixed fields joined into payloads. They are static and
     * not final, so changing one affects every later request.
     */
    private static String onValue = "1";
    private static String offValue = "0";
    private static String slotValue = "0";
    private static String activeValue = "1";

    /**
     * isOn is not used here; the card record is sent as its bytes in the platform default charset.
     */
    public static List<byte[]> makePutCardData(boolean isOn, String data) {
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xB3)
                .setPayload(data.getBytes())
                .toFrames();
    }

    public static List<byte[]> makeCardDelete(boolean isOn, int index, String dummy) {
        String dummyData;
        // The flag comes first. Only index 1 carries the index and dummy text: isOn true, index 1
        // and dummy "AB" give "11AB". Any other index sends the flag followed by "00", for example
        // "100".
        if(isOn) dummyData = onValue;
        else dummyData = offValue;

        String data;
        if(index == 1)  data = dummyData + index + dummy;
        else            data = dummyData + "00";

        Logger.debug("makeCardDelete", "####### data : " + data);

        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xB4)
                .setPayload(data.getBytes())
                .toFrames();
    }

    public static List<byte[]> makeCardNameChange(boolean isOn, String slot, String name) {
        String data;
        // Slot and name length are each zero-padded to two digits: isOn true, slot "3" and name
        // "Work" give "10304Work". The slot must parse as an integer or Integer.valueOf throws
        // NumberFormatException. The length counts chars, not encoded bytes, and a name of 100 or
        // more chars yields three digits.
        if(isOn) data = onValue + String.format("%02d", Integer.valueOf(slot)) + String.format("%02d",Integer.valueOf(name.length()))+ name;
        else     data = offValue + String.format("%02d", Integer.valueOf(slot)) + String.format("%02d",Integer.valueOf(name.length())) + name;

        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xB5)
                .setPayload(data.getBytes())
                .toFrames();
    }

    public static List<byte[]> makeCardSelect(boolean isOn, int index) {
        String data;
        // The payload is flag, fixed slot "0" and a two-digit index: isOn true with index 7 gives
        // "1007". It shares command 0xB7 with makeMainCardClear, which sends only two characters.
        if(isOn) data = onValue + slotValue + String.format("%02d",Integer.valueOf(index));
        else     data = offValue + slotValue + String.format("%02d",Integer.valueOf(index));

        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xB7)
                .setPayload(data.getBytes())
                .toFrames();
    }

    public static List<byte[]> makeMainCardClear(boolean isOn) {
        String data;
        if(isOn) {
            // Sends the flag plus activeValue, for example "11" when isOn is true, over the same
            // 0xB7 command as makeCardSelect. Only the shorter payload tells the two requests
            // apart.
            data = onValue + activeValue;
        } else {
            data = offValue + activeValue;
        }

        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xB7)
                .setPayload(data.getBytes())
                .toFrames();
    }

    public static List<byte[]> makeGetBatteryData() {
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xEA)
                .toFrames();
    }

    public static List<byte[]> makeCardListChange(boolean isOn, String count, String indexes) {
        String data;
        // count is inserted unpadded, so the caller must supply it in the form the card expects.
        if(isOn) data = onValue + count + indexes;
        else     data = offValue + count + indexes;

        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xB6)
                .setPayload(data.getBytes())
                .toFrames();
    }

    public static List<byte[]> makeCardAlias(String data) {
        // There is no isOn flag here: the payload is the two-digit char count followed by the
        // text, so "Home" becomes "04Home".
        String dummy = String.format("%02d",Integer.valueOf(data.length())) + data;
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xB9)
                .setPayload(dummy.getBytes())
                .toFrames();
    }

    public static List<byte[]> makeGetVersion() {
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xF5)
                .toFrames();
    }

    public static List<byte[]> makeBleModePosChange(int data) {
        // The int is sent as its decimal text, so 12 goes out as the two bytes "12" and a negative
        // value keeps its minus sign.
        String SEND_DATA = String.valueOf(data);
        Logger.debug("########", "makeBleModePosChange DATA : " + SEND_DATA);
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xBB)
                .setPayload(SEND_DATA.getBytes())
                .toFrames();
    }

    public static List<byte[]> makeLockSet(boolean isOn) {
        String SEND_DATA = "0";
        if(isOn) SEND_DATA = "1";
        Logger.debug("########", "makeLockUnlockSet DATA : " + SEND_DATA);
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xC4)
                .setPayload(SEND_DATA.getBytes())
                .toFrames();
    }

    public static List<byte[]> makeCardPasswordSet(boolean isOn, String data) {
        // The length is not padded, so a password of 10 or more chars takes two digits. For
        // example, "1234" with isOn true gives "141234".
        String SEND_DATA = "0" + data.length() + data;
        if(isOn) SEND_DATA = "1" + data.length() + data;
        // The log line drops the last data.length chars and appends "****", so "141234" is logged
        // as "14****" and the password text is kept out of the log.
        Logger.debug("########", "makeCardPasswordSet DATA : " + SEND_DATA.substring(0, SEND_DATA.length() - data.length()) + "****");
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xC5)
                .setPayload(SEND_DATA.getBytes())
                .toFrames();
    }

    public static List<byte[]> makeGetCardCount() {
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xBC)
                .toFrames();
    }
    public static List<byte[]> makeGetCardIndex(boolean isOn) {
        String data=offValue;
        if(isOn) data = onValue;
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xBD)
                .setPayload(data.getBytes())
                .toFrames();
    }

    public static List<byte[]> makeGetCardData(boolean isOn, int index) {
        // The payload is flag then a two-digit index: isOn false with index 3 gives "003".
        String data=offValue + String.format("%02d",Integer.valueOf(index));
        if(isOn) data = onValue + String.format("%02d",Integer.valueOf(index));
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xBE)
                .setPayload(data.getBytes())
                .toFrames();
    }

    public static List<byte[]> makeGetCardDeviceData() {
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xBF)
                .toFrames();
    }

    public static List<byte[]> makeInitCardData() {
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xC6)
                .toFrames();
    }

    public static List<byte[]> makeCardNumberHideSet(boolean isOn) {
        // This mapping is the reverse of the other flags: isOn true sends "0" and false sends "1".
        String SEND_DATA = "1";
        if(isOn) SEND_DATA = "0";
        Logger.debug("########", "makeLockUnlockSet DATA : " + SEND_DATA);
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xC7)
                .setPayload(SEND_DATA.getBytes())
                .toFrames();
    }
}
