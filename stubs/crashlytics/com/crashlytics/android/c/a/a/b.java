// Stand-in for the Crashlytics custom key/value pair (obfuscated com.crashlytics.android.c.a.a.b): only the fields z reads.
package com.crashlytics.android.c.a.a;

public final class b {
    public final String a;
    public final String b;

    public b(String a, String b) {
        this.a = a;
        this.b = b;
    }
}
