// Stand-in for Google Maps (play-services-maps), which no registry here serves: only the members the app calls.
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    private MapsInitializer() {
    }

    /** Returns 0, the Play-services code for success: there is nothing to initialise here. */
    public static int initialize(Context context) {
        return 0;
    }
}
