package com.melvirix.ecard.sdk.protocol;

/**
 * 16-bit sum of the unsigned bytes given, wrapping at 0x10000.
 */
public final class Checksum {
    private int sum;

    public void update(byte[] buf, int offset, int len) {
        for (int i = offset; i < offset + len; i++) {
            sum = (sum + (buf[i] & 0xFF)) & 0xFFFF;
        }
    }

    public short getValue() {
        return (short) sum;
    }
}
