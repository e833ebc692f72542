// Stand-in for the Crashlytics native crash entry with its frames (obfuscated com.crashlytics.android.c.a.a.f and f.a_2): only the fields z reads.
package com.crashlytics.android.c.a.a;

public final class f {
    public final String a;
    public final int b;
    public final a_2[] c;

    public f(String a, int b, a_2[] c) {
        this.a = a;
        this.b = b;
        this.c = c;
    }

    public static final class a_2 {
        public final long a;
        public final String b;
        public final String c;
        public final long d;
        public final int e;

        public a_2(long a, String b, String c, long d, int e) {
            this.a = a;
            this.b = b;
            this.c = c;
            this.d = d;
            this.e = e;
        }
    }
}
