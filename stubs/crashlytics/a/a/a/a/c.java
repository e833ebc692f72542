// Stand-in for the logger that Crashlytics reaches as a.a.a.a.c.h() (obfuscated core class): only the members z calls; it logs through android.util.Log.
package a.a.a.a;

import android.util.Log;

public final class c {
    private static final c LOGGER = new c();

    public static c h() {
        return LOGGER;
    }

    public void a(String tag, String msg) {
        Log.d(tag, msg);
    }
}
