// Stand-in for Google Maps (play-services-maps), which no registry here serves: only the members the app calls.
package com.google.android.gms.maps;

public final class CameraUpdate {
    CameraUpdate() {
    }
}
