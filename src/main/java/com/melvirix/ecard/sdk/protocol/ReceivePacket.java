/*
 * Parses one incoming notification into its header fields, data, CRC and delimiter. parse only
 * checks that the array is non-null, at least three bytes long, and exactly five bytes longer than
 * the value of its length byte. The private constructor then reads each field from a fixed offset.
 */
package com.melvirix.ecard.sdk.protocol;

import java.io.IOException;
import java.util.Arrays;

class ReceivePacket {
    public final byte data[];
    public final byte stx;
    public final byte cmd;
    public final byte length;
    public final byte total;
    public final byte count;
    public final byte crc;
    public final byte delimiter;
    private ReceivePacket(byte[] b) {
        // The layout is stx, cmd, length, total, count, then length - 2 data bytes, crc and
        // delimiter. For example, length 4 in a 9-byte array puts the data at 5 to 6, the crc at 7
        // and the delimiter at 8.
        stx = b[0];
        cmd = b[1];
        length = b[2];
        // With length 0 or 1 there is no room for total and count, so both read as 0 and data is
        // empty. PacketAssembler then rejects the packet because its count must be at least 1.
        total = length > 1 ? b[3] : (byte) 0;
        count = length > 1 ? b[4] : (byte) 0;
        final int len = length > 1 ? length - 2 : 0;
        data = new byte[len];
        System.arraycopy(b, 5, data, 0, len);
        crc = b[length + 3];
        delimiter = b[length + 4];
    }

    @Override
    public String toString() {
        return "ReceivePacket{" +
                "stx=" + String.format("%02X ", stx) +
                ", cmd=" + String.format("%02X ", cmd) +
                ", packetLength=" + length +
                ", packetTotal=" + total +
                ", packetCount=" + count +
                ", data=" + Arrays.toString(data) +
                ", crc=" + String.format("%02X ", crc) +
                ", delimiter=" + String.format("%02X ", delimiter) +
                '}';
    }

    public static ReceivePacket parse(byte[] b) throws IOException {
        if (b == null
                || b.length < 3
                || b.length != b[2] + 5) {
            throw new IOException("Invalid data packet");
        }
        return new ReceivePacket(b);
    }
}
