// Stand-in for the Crashlytics event log source (obfuscated com.crashlytics.android.c.u): only the members z calls.
package com.crashlytics.android.c;

public interface u {
    /** The log bytes to include with the event, or null when there are none. */
    b a();

    /** Called once the log has been read, whether or not there was one. */
    void b();
}
