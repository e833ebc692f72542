// Stand-in for the native decoder (libpl_droidsonroids_gif) of android-gif-drawable 1.2.28, which has no build
// for the JVM: a Robolectric shadow of pl.droidsonroids.gif.GifInfoHandle. The library's Java code runs as it is;
// this replaces its library load and its native calls so that a GIF opens as a still, one-frame image (its first
// frame, read by the JDK's GIF reader). Registered in src/test/resources/robolectric.properties (shadows=).
package com.melvirix.ecard.shadows;

import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;

@Implements(className = "pl.droidsonroids.gif.GifInfoHandle", isInAndroidSdk = false)
public class ShadowGifInfoHandle {
    private static final Map<Long, BufferedImage> frames = new ConcurrentHashMap<>();
    private static final AtomicLong nextHandle = new AtomicLong(1);

    /** Replaces the class's static initializer, which loads the native library. */
    @Implementation
    protected static void __staticInitializer__() {
    }

    /** Opens the GIF that starts at offset in the file; the returned handle names its first frame. */
    @Implementation
    protected static long openFileDescriptor(FileDescriptor fd, long offset, boolean closeOriginalDescriptor) throws IOException {
        FileChannel channel = new FileInputStream(fd).getChannel();
        channel.position(offset);
        BufferedImage image = ImageIO.read(Channels.newInputStream(channel));
        if (image == null) {
            throw new IOException("not a GIF file");
        }
        long handle = nextHandle.getAndIncrement();
        frames.put(handle, image);
        return handle;
    }

    /** Draws the frame into the buffer; -1 tells the drawable there is no next frame to schedule. */
    @Implementation
    protected static long renderFrame(long handle, Bitmap buffer) {
        BufferedImage image = frames.get(handle);
        int w = image.getWidth();
        int h = image.getHeight();
        buffer.setPixels(image.getRGB(0, 0, w, h, null, 0, w), 0, w, 0, 0, w, h);
        return -1;
    }

    @Implementation
    protected static void free(long handle) {
        frames.remove(handle);
    }

    @Implementation
    protected static int getWidth(long handle) {
        return frames.get(handle).getWidth();
    }

    @Implementation
    protected static int getHeight(long handle) {
        return frames.get(handle).getHeight();
    }

    @Implementation
    protected static int getNumberOfFrames(long handle) {
        // Always 1, even for an animated GIF, where the native decoder counts every frame.
        return 1;
    }
}
