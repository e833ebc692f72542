// Stand-in for Google Maps (play-services-maps), which no registry here serves: only the members the app calls.
package com.google.android.gms.maps.model;

/** With no map drawn, the marker's settings are taken and not kept. */
public final class MarkerOptions {
    public MarkerOptions position(LatLng latLng) {
        return this;
    }

    public MarkerOptions title(String title) {
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        return this;
    }
}
