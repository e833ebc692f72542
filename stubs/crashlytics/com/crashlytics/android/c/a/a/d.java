// Stand-in for the Crashlytics native crash event data (obfuscated com.crashlytics.android.c.a.a.d): only the fields z reads.
package com.crashlytics.android.c.a.a;

public final class d {
    public final long a;
    public final e b;
    public final f[] c;
    public final a_2[] d;
    public final b[] e;
    public final c f;

    public d(long a, e b, f[] c, a_2[] d, b[] e, c f) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
        this.f = f;
    }
}
