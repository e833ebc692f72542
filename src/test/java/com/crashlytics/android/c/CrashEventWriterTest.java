package com.crashlytics.android.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.crashlytics.android.c.a.a.a_2;
import com.crashlytics.android.c.a.a.d;
import com.crashlytics.android.c.a.a.f;
import com.google.protobuf.ByteString;
import com.google.protobuf.CodedInputStream;
import com.google.protobuf.WireFormat;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CrashEventWriterTest {
    private int logDone;

    private final d event = new d(1234L,
            new com.crashlytics.android.c.a.a.e("libapp.so", "abc123", 0x7000L),
            new f[]{new f("main", 3, new f.a_2[]{new f.a_2(0x10L, "sym", "file.c", 42L, 7)})},
            new a_2[]{new a_2(0x1000L, 0x2000L, "libc.so", "uuid")},
            new com.crashlytics.android.c.a.a.b[]{new com.crashlytics.android.c.a.a.b("k1", "event")},
            new com.crashlytics.android.c.a.a.c(2, 900L, 800L, 300L, 100L, 4250, -5, true));

    private ByteString write(final String log) throws IOException {
        Map<String, String> keys = new TreeMap<>();
        keys.put("k1", "global");
        keys.put("k0", "v0");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        com.crashlytics.android.c.e out = new com.crashlytics.android.c.e(bytes);
        z.a(event, new u() {
            public com.crashlytics.android.c.b a() {
                return log == null ? null : com.crashlytics.android.c.b.a(log);
            }

            public void b() {
                logDone++;
            }
        }, keys, out);
        out.flush();
        Map<Integer, List<Object>> top = fields(ByteString.copyFrom(bytes.toByteArray()));
        assertEquals(Collections.singleton(10), top.keySet());
        return msg(top, 10);
    }

    /** Every field of a message: varints as Long, fixed32 as Integer bits, length-delimited as ByteString. */
    private static Map<Integer, List<Object>> fields(ByteString message) throws IOException {
        CodedInputStream in = message.newCodedInput();
        Map<Integer, List<Object>> fields = new TreeMap<>();
        for (int tag; (tag = in.readTag()) != 0; ) {
            int type = WireFormat.getTagWireType(tag);
            Object v = type == 0 ? (Object) in.readRawVarint64() : type == 5 ? (Object) in.readRawLittleEndian32() : in.readBytes();
            fields.computeIfAbsent(WireFormat.getTagFieldNumber(tag), k -> new ArrayList<>()).add(v);
        }
        return fields;
    }

    private static ByteString msg(Map<Integer, List<Object>> m, int field) {
        assertEquals(1, m.get(field).size());
        return (ByteString) m.get(field).get(0);
    }

    private static Object val(ByteString message, int field) throws IOException {
        Map<Integer, List<Object>> m = fields(message);
        assertEquals(1, m.get(field).size());
        Object v = m.get(field).get(0);
        return v instanceof ByteString ? ((ByteString) v).toStringUtf8() : v;
    }

    @Test
    public void writesNativeCrashEvent() throws IOException {
        ByteString ev = write("log line");
        assertEquals(1L, logDone);
        assertEquals(1234L, val(ev, 1));
        assertEquals("ndk-crash", val(ev, 2));

        Map<Integer, List<Object>> exec = fields(msg(fields(ev), 3));
        Map<Integer, List<Object>> process = fields(msg(exec, 1));
        ByteString entry = msg(process, 1);
        assertEquals("main", val(entry, 1));
        assertEquals(3L, val(entry, 2));
        ByteString frame = msg(fields(entry), 3);
        assertEquals(0x10L, val(frame, 1));
        assertEquals("sym", val(frame, 2));
        assertEquals("file.c", val(frame, 3));
        assertEquals(42L, val(frame, 4));
        assertEquals(7L, val(frame, 5));
        ByteString binary = msg(process, 3);
        assertEquals("libapp.so", val(binary, 1));
        assertEquals("abc123", val(binary, 2));
        assertEquals(0x7000L, val(binary, 3));
        ByteString range = msg(process, 4);
        assertEquals(0x1000L, val(range, 1));
        assertEquals(0x2000L, val(range, 2));
        assertEquals("libc.so", val(range, 3));
        assertEquals("uuid", val(range, 4));
        List<Object> pairs = exec.get(2);
        assertEquals(2, pairs.size());
        assertEquals("k0", val((ByteString) pairs.get(0), 1));
        assertEquals("v0", val((ByteString) pairs.get(0), 2));
        assertEquals("k1", val((ByteString) pairs.get(1), 1));
        assertEquals("event", val((ByteString) pairs.get(1), 2));

        ByteString state = msg(fields(ev), 5);
        assertEquals(42.5f, Float.intBitsToFloat((Integer) val(state, 1)), 0f);
        assertEquals(-5, CodedInputStream.decodeZigZag32((int) (long) (Long) val(state, 2)));
        assertEquals(1L, val(state, 3));
        assertEquals(2L, val(state, 4));
        assertEquals(600L, val(state, 5));
        assertEquals(700L, val(state, 6));

        assertEquals("log line", val(msg(fields(ev), 6), 1));
    }

    @Test
    public void noLogDataWritesNoLogNode() throws IOException {
        ByteString ev = write(null);
        assertEquals(1L, logDone);
        assertFalse(fields(ev).containsKey(6));
        assertTrue(fields(ev).containsKey(5));
    }
}
