/*
 * Splits a payload into numbered frames of 20 bytes. Each frame holds the start byte, the command,
 * the frame total, a 1-based frame number, 15 payload bytes and a CRC byte. Callers set stx, cmd
 * and optionally a payload, then call toFrames.
 */
package com.melvirix.ecard.sdk.protocol;

import java.util.ArrayList;
import java.util.List;

class FrameBuilder {
    private byte[] payload;
    private byte stx;
    private byte cmd;

    public FrameBuilder setStx(byte stx) {
        this.stx = stx;
        return this;
    }

    public FrameBuilder setCmd(byte cmd) {
        this.cmd = cmd;
        return this;
    }

    public FrameBuilder setPayload(byte[] payload) {
        this.payload = payload;
        return this;
    }

    public List<byte[]> toFrames() {
        // A missing payload becomes empty, which still yields one frame with a zeroed data area.
        if (payload == null) {
            payload = new byte[]{};
        }
        // (20 - 5)
        final int payloadSize = 15;
        final byte[] data = payload;
        // For example, 20 payload bytes give ceil(20/15) = 2 frames, the second holding 5 data
        // bytes and ten zeros. The total and count are cast to bytes, so their values wrap past
        // 255 frames.
        final int total = data.length <= payloadSize ? 1
                : (int) Math.ceil(data.length / (payloadSize * 1.0));
        final List<byte[]> frames = new ArrayList<>(total);
        for (int count = 0; ; count++) {
            int fromIndex = count * payloadSize;
            byte[] frame = new byte[payloadSize + 5];
            frame[0] = stx;
            frame[1] = cmd;
            frame[2] = (byte) total;
            frame[3] = (byte) (count + 1);
            System.arraycopy(data, fromIndex, frame, 4,
                    Math.min(payloadSize, data.length - fromIndex));
            // Crc.compute sees the whole frame while its last byte is still zero, and its result
            // is then stored in that byte.
            frame[frame.length - 1] = Crc.compute(frame);
            frames.add(frame);
            // The exit test sits at the end of the loop, so at least one frame is produced even
            // for an empty payload.
            if (count + 1 >= total) {
                break;
            }
        }
        return frames;
    }
}
