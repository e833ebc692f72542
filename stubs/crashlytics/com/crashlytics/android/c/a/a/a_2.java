// Stand-in for the Crashlytics address range record (obfuscated com.crashlytics.android.c.a.a.a_2): only the fields z reads.
package com.crashlytics.android.c.a.a;

public final class a_2 {
    public final long a;
    public final long b;
    public final String c;
    public final String d;

    public a_2(long a, long b, String c, String d) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
    }
}
