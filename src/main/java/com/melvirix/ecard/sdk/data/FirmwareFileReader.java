package com.melvirix.ecard.sdk.data;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a whole firmware image into memory.
 */
public final class FirmwareFileReader {
    private FirmwareFileReader() {
    }

    public static byte[] readFromUri(ContentResolver resolver, Uri uri) throws IOException {
        return readAll(resolver.openInputStream(uri));
    }

    public static byte[] readFromAssets(Context context, String name) throws IOException {
        return readAll(context.getAssets().open(name));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
