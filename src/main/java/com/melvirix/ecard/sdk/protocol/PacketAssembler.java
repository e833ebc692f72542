/*
 * Reassembles one multi-packet response for a single command byte. feed parses each raw
 * notification and accepts it only if it is the next packet in sequence, appending its data to a
 * buffer sized when the first packet arrives. isComplete turns true once the packet numbered total
 * is accepted, and getData then returns the gathered bytes. A packet is accepted only when its
 * count is lastSeq + 1, so after a finished or broken sequence, reset must be called before a new
 * sequence starting at count 1 is accepted.
 */
package com.melvirix.ecard.sdk.protocol;

import com.melvirix.ecard.logging.Logger;
import java.io.IOException;
import java.nio.ByteBuffer;

class PacketAssembler implements ReceiveBuffer {
    private ByteBuffer buffer;
    /**
     * The number of the last accepted packet; 0 means no packet has been accepted yet.
     */
    private int lastSeq;
    private byte type;
    private boolean complete;
    /**
     * The number of bytes written so far; getData copies exactly this many.
     */
    private int length;

    public PacketAssembler() {
        // With type 0, the cmd test in isValid reduces to cmd == 0, so only packets with cmd 0 are
        // accepted.
        this((byte) 0);
    }

    public PacketAssembler(byte type) {
        this.type = type;
        this.lastSeq = 0;
        this.complete = false;
        this.length = 0;
    }

    @Override
    public void feed(byte[] data) {
        ReceivePacket packet = null;
        try {
            packet = ReceivePacket.parse(data);
        } catch (IOException e) {
            Logger.error("CardReceivePacketBuffer", "Invalid data packet");
            return;
        }

        if (!isValid(packet)) {
            Logger.error("CardReceivePacketBuffer", "Invalid packet");
            return;
        }

        // the first packet of a sequence starts a new buffer
        if (packet.count == 1) {
            // The capacity assumes at most 13 data bytes per packet, so a total of 3 gives 39
            // bytes. A packet carrying more than the space left fails the check below and is
            // dropped.
            buffer = ByteBuffer.allocate(packet.total * 13);
            length = 0;
        }

        // buffer is null if no packet with count 1 has been accepted since construction or reset.
        if (buffer == null || packet.data.length > buffer.remaining()) {
            Logger.error("CardReceivePacketBuffer", "Invalid packet length");
            return;
        }

        buffer.put(packet.data);
        length += packet.data.length;
        lastSeq = packet.count;
        // A rejected packet leaves lastSeq unchanged, so losing one packet blocks the rest of the
        // sequence until reset.
        complete = packet.total == packet.count;
    }

    @Override
    public void reset() {
        if (buffer != null) {
            buffer.clear();
            buffer = null;
        }
        lastSeq = 0;
        complete = false;
        length = 0;
    }

    @Override
    public byte[] getData() {
        byte[] data = new byte[length];
        // buffer.array() reads the backing array directly. This works because allocate creates a
        // heap buffer whose content starts at offset 0.
        System.arraycopy(buffer.array(), 0, data, 0, data.length);
        return data;
    }

    @Override
    public boolean isComplete() {
        return complete;
    }

    // packets must carry the expected command and arrive in sequence
    private boolean isValid(ReceivePacket p) {
        // The length byte counts total and count as well as the data, hence data.length + 2. A cmd
        // of 0 is accepted whatever the assembler's type.
        return p.stx == (byte) 0xDD && (p.cmd == 0 || p.cmd == type) &&
                p.length == p.data.length + 2 && p.count == lastSeq + 1 && p.total >= p.count;
    }
}
