// Stand-in for the Crashlytics protobuf writer (obfuscated com.crashlytics.android.c.e): only the members z calls, handed on to protobuf's CodedOutputStream.
package com.crashlytics.android.c;

import com.google.protobuf.CodedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public final class e {
    private final CodedOutputStream out;

    public e(OutputStream stream) {
        out = CodedOutputStream.newInstance(stream);
    }

    public void flush() throws IOException {
        out.flush();
    }

    /** Size of a length prefix. */
    public static int l(int value) {
        return CodedOutputStream.computeUInt32SizeNoTag(value);
    }

    /** Size of a field tag. */
    public static int j(int field) {
        return CodedOutputStream.computeTagSize(field);
    }

    public static int b(int field, b value) {
        return CodedOutputStream.computeBytesSize(field, value.bytes);
    }

    public static int b(int field, long value) {
        return CodedOutputStream.computeUInt64Size(field, value);
    }

    public static int b(int field, float value) {
        return CodedOutputStream.computeFloatSize(field, value);
    }

    public static int b(int field, boolean value) {
        return CodedOutputStream.computeBoolSize(field, value);
    }

    /** Size of an int field as a(int, int) writes it. */
    public static int d(int field, int value) {
        return CodedOutputStream.computeUInt32Size(field, value);
    }

    /** Size of an int field as c(int, int) writes it. */
    public static int f(int field, int value) {
        return CodedOutputStream.computeSInt32Size(field, value);
    }

    public void g(int field, int wireType) throws IOException {
        out.writeTag(field, wireType);
    }

    public void k(int value) throws IOException {
        out.writeUInt32NoTag(value);
    }

    public void a(int field, b value) throws IOException {
        out.writeBytes(field, value.bytes);
    }

    public void a(int field, long value) throws IOException {
        out.writeUInt64(field, value);
    }

    public void a(int field, int value) throws IOException {
        out.writeUInt32(field, value);
    }

    public void a(int field, float value) throws IOException {
        out.writeFloat(field, value);
    }

    public void a(int field, boolean value) throws IOException {
        out.writeBool(field, value);
    }

    public void c(int field, int value) throws IOException {
        out.writeSInt32(field, value);
    }
}
