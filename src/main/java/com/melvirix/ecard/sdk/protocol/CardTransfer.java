/*
 * Holds a framed upload built by RequestBuilder. Header frames carry the chunk count. The chunks
 * follow in build order. A 16-bit checksum covers all chunk data frames. Trailer frames repeat
 * that checksum together with the key parameters.
 */
package com.melvirix.ecard.sdk.protocol;

import java.util.List;

public class CardTransfer {
    public final List<byte[]> headerFrames;
    public final List<Chunk> chunks;
    public final List<byte[]> trailerFrames;
    public final short checksum;
    /**
     * The constructor does not assign params, so it stays null unless a caller sets it.
     */
    public Params params;
    /**
     * One 128-byte segment of the data. The index is 1-based, and frames holds one 0xD2 index
     * frame followed by eight 0xD3 data frames.
     */
    public static class Chunk {
        public final int index;
        public final List<byte[]> frames;

        public Chunk(int index, List<byte[]> frames) {
            this.index = index;
            this.frames = frames;
        }
    }

    /**
     * RequestBuilder narrows these chars to single bytes in the trailer, in the order keyType,
     * keyIndex, mode. Any value above 255 loses its high bits.
     */
    public static class Params {
        public final char mode;
        public final char keyIndex;
        public final char keyType;

        public Params(char mode, char keyIndex, char keyType) {
            this.mode = mode;
            this.keyIndex = keyIndex;
            this.keyType = keyType;
        }
    }

    public CardTransfer(List<byte[]> headerFrames, List<Chunk> chunks, short checksum, List<byte[]> trailerFrames) {
        this.headerFrames = headerFrames;
        this.chunks = chunks;
        this.checksum = checksum;
        this.trailerFrames = trailerFrames;
    }
}
