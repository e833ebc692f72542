// Stand-in for the Crashlytics binary description (obfuscated com.crashlytics.android.c.a.a.e): only the fields z reads.
package com.crashlytics.android.c.a.a;

public final class e {
    public final String a;
    public final String b;
    public final long c;

    public e(String a, String b, long c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }
}
