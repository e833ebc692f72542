package com.prinotor.crpexport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class Track2DecoderTest {
    private static final int BIT = 30;

    private final List<String> reads = new ArrayList<>();
    private final Track2Decoder decoder = new Track2Decoder(
            (data, length) -> reads.add(new String(data, 0, length, StandardCharsets.US_ASCII)), "T2", 25f);

    /** F2F bits of ";" + text: 4 data bits LSB first, then odd parity; badAt flips one parity bit. */
    private static List<Integer> bits(String text, int badAt) {
        List<Integer> bits = new ArrayList<>();
        for (int i = 0; i < 20; i++) bits.add(0);
        String chars = ";" + text;
        for (int i = 0; i < chars.length(); i++) {
            int v = chars.charAt(i) - '0';
            int ones = 0;
            for (int b = 0; b < 4; b++) {
                bits.add((v >> b) & 1);
                ones += (v >> b) & 1;
            }
            bits.add((ones % 2 == 0 ? 1 : 0) ^ (i == badAt ? 1 : 0));
        }
        for (int i = 0; i < 20; i++) bits.add(0);
        return bits;
    }

    /** Sample index of every flux change: one at each bit cell, a 1 bit having one more mid-cell. */
    private static List<Integer> edges(List<Integer> bits) {
        List<Integer> edges = new ArrayList<>();
        int t = 100;
        for (int bit : bits) {
            edges.add(t);
            if (bit == 1) edges.add(t + BIT / 2);
            t += BIT;
        }
        edges.add(t);
        return edges;
    }

    /** A head read-back: an alternating-polarity pulse at every flux change. */
    private static short[] samples(List<Integer> bits) {
        List<Integer> edges = edges(bits);
        int t = edges.get(edges.size() - 1);
        short[] pcm = new short[t + 100];
        for (int k = 0; k < edges.size(); k++) {
            int sign = k % 2 == 0 ? 1 : -1;
            for (int i = -10; i <= 10; i++) {
                pcm[edges.get(k) + i] += (short) (sign * 8000 * Math.exp(-(i * i) / 8.0));
            }
        }
        return pcm;
    }

    /** The intervals between flux changes, as the edge handler hands them on. */
    private void swipe(String text, int badAt) {
        List<Integer> edges = edges(bits(text, badAt));
        for (int i = 1; i < edges.size(); i++) {
            if (decoder.handle(edges.get(i) - edges.get(i - 1))) decoder.reset();
        }
    }

    @Test
    public void swipedTrack2ComesOutAsItsCharacters() {
        swipe("4111111111111111=2512101123400000?", -1);
        assertEquals(1, reads.size());
        assertEquals("4111111111111111=2512101123400000", reads.get(0));
    }

    @Test
    public void parityErrorResetsDecoder() {
        swipe("41111111" + "1" + "1111111?", 9);
        assertEquals(0, reads.size());
        swipe("5500000000000004=2612?", -1);
        assertEquals(1, reads.size());
        assertEquals("5500000000000004=2612", reads.get(0));
    }

    @Test
    public void edgeHandlerStopsAtTheLibraryCheck() {
        SampleHandler2 chain = new EdgeIntervalHandler(decoder);
        short[] pcm = samples(bits("4111111111111111=2512101123400000?", -1));
        feed(chain, pcm);
        assertEquals(0, reads.size());
    }

    @Test
    public void peakHandlerStopsAtTheLibraryCheckAndResetsInTheSilenceAfter() {
        SampleHandler2 chain = new PeakSpacingHandler(decoder);
        short[] pcm = samples(bits("4111111111111111=2512101123400000?", -1));
        feed(chain, Arrays.copyOf(pcm, pcm.length + 512));
        assertEquals(0, reads.size());
    }

    /** The samples in blocks of 512, as AudioRecord hands them over; no block completes a read. */
    private static void feed(SampleHandler2 chain, short[] pcm) {
        for (int off = 0; off < pcm.length; off += 512) {
            short[] block = new short[512];
            int n = Math.min(512, pcm.length - off);
            System.arraycopy(pcm, off, block, 0, n);
            assertFalse(chain.handle(block, n));
        }
    }
}
