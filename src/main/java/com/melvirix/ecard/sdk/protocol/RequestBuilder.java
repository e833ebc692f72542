/*
 * Turns a data block into a chunked upload. build cuts the data into 128-byte chunks, each sent as
 * an index frame plus eight 16-byte data frames, and feeds every data frame into a running
 * Checksum. It wraps the result in a CardTransfer whose header frames announce the chunk count and
 * whose trailer frames carry the final checksum and key parameters. setData and setParams must be
 * called before build, which dereferences both. The stx set here marks the index and data frames,
 * while header and trailer frames always use 0x02.
 */
package com.melvirix.ecard.sdk.protocol;

import java.util.ArrayList;
import java.util.List;

public class RequestBuilder {
    private byte[] data;
    private byte stx;
    private CardTransfer.Params params;

    public RequestBuilder setStx(byte stx) {
        this.stx = stx;
        return this;
    }

    public RequestBuilder setData(byte[] data) {
        this.data = data;
        return this;
    }

    public CardTransfer build() {
        final int chunkFrameCount = 8;
        // For example, 300 bytes give ceil(300 / 128) = 3 chunks. Zero bytes still give one chunk,
        // made of padding frames.
        final int size = segmentCount(data.length);
        final Checksum cs = new Checksum();
        final List<CardTransfer.Chunk> chunks = new ArrayList<>(size);
        // each chunk: one index frame followed by the data frames
        for (int count = 0; count < size; count++) {
            CardTransfer.Chunk chunk = new CardTransfer.Chunk(count + 1, new ArrayList<>(chunkFrameCount + 1));
            addIndexFrame(count, chunk);
            addDataFrames(count, chunk, chunkFrameCount, cs);
            chunks.add(chunk);
        }
        // The checksum arguments are evaluated after the loop, so the trailer's checksum covers
        // every data frame of every chunk.
        return new CardTransfer(buildSizeFrames(size), chunks, cs.getValue(), buildParamFrames(cs.getValue(), params));
    }

    private void addIndexFrame(int count, CardTransfer.Chunk chunk) {
        chunk.frames.add(buildIndexFrame(count + 1));
    }

    private void addDataFrames(int count, CardTransfer.Chunk chunk, int chunkFrameCount, Checksum cs) {
        final int chunkSize = 128;
        // Chunk offsets step by 128, which is 8 frames of 16 bytes. In the 300-byte example, chunk
        // 3 starts at 256: frames 1 and 2 are full, frame 3 holds 12 bytes, and frames 4 to 8 are
        // padding.
        final int offset = count * chunkSize;
        for (int frame = 0; frame < chunkFrameCount; frame++) {
            int fromIndex = frame * 16 + offset;
            final byte[] buf;
            if (fromIndex < data.length) {
                buf = buildChunkFrame(data, fromIndex, frame + 1);
            } else {
                buf = buildPaddingFrame(frame + 1);
            }
            chunk.frames.add(buf);
            // Each frame is passed with offset 3 and length 16, the span of its data bytes, so
            // padding frames also enter the checksum.
            cs.update(buf, 3, 16);
        }
    }

    private List<byte[]> buildSizeFrames(int size) {
        // The chunk count is written low byte first: 3 chunks give {3, 0}. The two bytes fit in a
        // single FrameBuilder frame.
        final byte[] length = {(byte) size, (byte) (size >> 8)};
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xD1)
                .setPayload(length)
                .toFrames();
    }

    private byte[] buildIndexFrame(int index) {
        byte[] buf = new byte[20];
        buf[0] = stx;
        buf[1] = (byte) 0xD2;
        // Bytes 2 and 3 are set to 1, as in a single-frame message. The 1-based chunk index
        // follows, low byte first, at bytes 4 and 5.
        buf[2] = (byte) 0x01;
        buf[3] = (byte) 0x01;
        buf[4] = (byte) index;
        buf[5] = (byte) (index >> 8);
        buf[buf.length - 1] = Crc.compute(buf);
        return buf;
    }

    private byte[] buildChunkFrame(byte[] data, int fromIndex, int current) {
        final int payloadSize = 16;
        int len =  Math.min(payloadSize, data.length - fromIndex);
        byte[] buf = new byte[20];
        buf[0] = stx;
        buf[1] = (byte) 0xD3;
        // Byte 2 is the 1-based frame number within the chunk. The data occupies bytes 3 to 18,
        // just before the CRC at 19, and a short tail leaves the remaining data bytes zero.
        buf[2] = (byte) current;
        System.arraycopy(data, fromIndex, buf, 3, len);
        buf[buf.length - 1] = Crc.compute(buf);
        return buf;
    }

    private byte[] buildPaddingFrame(int current) {
        byte[] buf = new byte[20];
        buf[0] = stx;
        buf[1] = (byte) 0xD3;
        buf[2] = (byte) current;
        buf[buf.length - 1] = Crc.compute(buf);
        return buf;
    }

    private List<byte[]> buildParamFrames(short data, CardTransfer.Params params) {
        // The checksum goes low byte first, followed by keyType, keyIndex and mode. A null params
        // throws here.
        final byte[] payload = {(byte) data, (byte) (data >> 8), (byte) params.keyType, (byte) params.keyIndex, (byte) params.mode};
        return new FrameBuilder()
                .setStx((byte) 0x02)
                .setCmd((byte) 0xD4)
                .setPayload(payload)
                .toFrames();
    }

    public static int segmentCount(int size) {
        final int chunkSize = 128;
        // Any size up to 128, including 0, counts as one chunk.
        return size <= chunkSize ? 1 : (int) Math.ceil(size / (chunkSize * 1.0));
    }

    public RequestBuilder setParams(CardTransfer.Params params) {
        this.params = params;
        return this;
    }
}
