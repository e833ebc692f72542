// Stand-in for the Crashlytics bytes value (obfuscated com.crashlytics.android.c.b): only the members z calls; the bytes are a protobuf ByteString.
package com.crashlytics.android.c;

import com.google.protobuf.ByteString;

public final class b {
    final ByteString bytes;

    private b(ByteString bytes) {
        this.bytes = bytes;
    }

    /** The UTF-8 bytes of s. */
    public static b a(String s) {
        return new b(ByteString.copyFromUtf8(s));
    }
}
