package com.melvirix.ecard.sdk.protocol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ProtocolFramesTest {

    /** A notification frame as the card sends it: DD cmd len total seq data crc delimiter. */
    private static byte[] reply(int cmd, int total, int seq, byte[] data) {
        byte[] f = new byte[data.length + 7];
        f[0] = (byte) 0xDD;
        f[1] = (byte) cmd;
        f[2] = (byte) (data.length + 2);
        f[3] = (byte) total;
        f[4] = (byte) seq;
        System.arraycopy(data, 0, f, 5, data.length);
        f[f.length - 2] = Crc.compute(Arrays.copyOf(f, f.length - 2));
        f[f.length - 1] = 0x03;
        return f;
    }

    private static void assertCrc(byte[] frame) {
        byte[] copy = frame.clone();
        copy[19] = 0;
        assertEquals(Crc.compute(copy), frame[19]);
    }

    @Test
    public void commandPayloadBecomes20ByteFrames() {
        assertEquals((byte) 0xF4, Crc.compute("123456789".getBytes(StandardCharsets.US_ASCII)));
        byte[] payload = "0123456789ABCDEFGHIJKLMNOPQRSTU".getBytes(StandardCharsets.US_ASCII);
        List<byte[]> frames = CardCommands.makePutCardData(false, new String(payload, StandardCharsets.US_ASCII));
        assertEquals(3, frames.size());
        byte[] joined = new byte[45];
        for (int k = 0; k < 3; k++) {
            byte[] f = frames.get(k);
            assertEquals(20, f.length);
            assertArrayEquals(new byte[]{0x02, (byte) 0xB3, 3, (byte) (k + 1)}, Arrays.copyOf(f, 4));
            System.arraycopy(f, 4, joined, k * 15, 15);
            assertCrc(f);
        }
        assertArrayEquals(Arrays.copyOf(payload, 45), joined);
    }

    @Test
    public void passwordFrameKeepsThePasswordOutOfTheLog() {
        List<byte[]> frames = CardCommands.makeCardPasswordSet(true, "123123");
        assertEquals("16123123", new String(frames.get(0), 4, 8, StandardCharsets.US_ASCII));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains("123123"));
        }
    }

    @Test
    public void multiFrameReplyIsReassembled() {
        byte[] data = new byte[20];
        Arrays.fill(data, (byte) '7');
        data[0] = (byte) 0x90;
        data[1] = 0x00;
        ReceiveBuffer buffer = BufferFactory.newBufferBE();
        buffer.feed(reply(0xBE, 2, 1, Arrays.copyOfRange(data, 0, 13)));
        assertFalse(buffer.isComplete());
        buffer.feed(reply(0x00, 2, 2, Arrays.copyOfRange(data, 13, 20)));
        assertTrue(buffer.isComplete());
        assertArrayEquals(data, buffer.getData());
    }

    @Test
    public void replyFrameForAnotherCommandIsRefused() {
        ReceiveBuffer buffer = BufferFactory.newBufferC4();
        buffer.feed(reply(0xB5, 1, 1, new byte[]{(byte) 0x90, 0x00}));
        assertFalse(buffer.isComplete());
        buffer.feed(reply(0xC4, 1, 1, new byte[]{0x6F, 0x00}));
        assertTrue(buffer.isComplete());
        assertArrayEquals(new byte[]{0x6F, 0x00}, buffer.getData());
    }

    @Test
    public void firmwareImageBecomesSizeChunkAndParamFrames() {
        byte[] image = new byte[300];
        int sum = 0;
        for (int i = 0; i < image.length; i++) {
            image[i] = (byte) (i * 7 + 1);
            sum += image[i] & 0xFF;
        }
        CardTransfer t = ExchangeFactory.createRequest(image, new CardTransfer.Params((char) 0x08, (char) 0x01, (char) 0x00));

        assertEquals(1, t.headerFrames.size());
        assertArrayEquals(new byte[]{0x02, (byte) 0xD1, 1, 1, 3, 0, 0}, Arrays.copyOf(t.headerFrames.get(0), 7));
        assertCrc(t.headerFrames.get(0));

        assertEquals(3, t.chunks.size());
        byte[] sent = new byte[3 * 128];
        for (int c = 0; c < 3; c++) {
            List<byte[]> frames = t.chunks.get(c).frames;
            assertEquals(9, frames.size());
            assertArrayEquals(new byte[]{0x02, (byte) 0xD2, 1, 1, (byte) (c + 1), 0}, Arrays.copyOf(frames.get(0), 6));
            for (int n = 1; n <= 8; n++) {
                byte[] f = frames.get(n);
                assertArrayEquals(new byte[]{0x02, (byte) 0xD3, (byte) n}, Arrays.copyOf(f, 3));
                System.arraycopy(f, 3, sent, c * 128 + (n - 1) * 16, 16);
                assertCrc(f);
            }
        }
        assertArrayEquals(Arrays.copyOf(image, 384), sent);

        assertEquals((short) sum, t.checksum);
        assertEquals(1, t.trailerFrames.size());
        assertArrayEquals(new byte[]{0x02, (byte) 0xD4, 1, 1, (byte) sum, (byte) (sum >> 8), 0x00, 0x01, 0x08},
                Arrays.copyOf(t.trailerFrames.get(0), 9));
        assertCrc(t.trailerFrames.get(0));
    }
}
