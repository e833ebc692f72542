package com.melvirix.ecard.sdk.protocol;

/**
 * CRC-8 (polynomial 0x07, initial value 0, no reflection) over every byte of a frame; senders
 * compute it while the frame's last byte is still zero and store it there.
 */
public final class Crc {
    private Crc() {
    }

    public static byte compute(byte[] frame) {
        int crc = 0;
        for (byte b : frame) {
            crc ^= b & 0xFF;
            for (int bit = 0; bit < 8; bit++) {
                crc = (crc & 0x80) != 0 ? (crc << 1) ^ 0x07 : crc << 1;
            }
            crc &= 0xFF;
        }
        return (byte) crc;
    }
}
