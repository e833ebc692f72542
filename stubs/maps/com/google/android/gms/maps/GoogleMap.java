// Stand-in for Google Maps (play-services-maps), which no registry here serves: only the members the app calls.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/** Accepts the settings, camera moves and markers the app makes; with no map drawn, none of them shows. */
public final class GoogleMap {
    private final UiSettings uiSettings = new UiSettings();

    GoogleMap() {
    }

    public interface OnMyLocationButtonClickListener {
        boolean onMyLocationButtonClick();
    }

    public final void setMapType(int type) {
    }

    public final void setTrafficEnabled(boolean enabled) {
    }

    public final boolean setIndoorEnabled(boolean enabled) {
        return false;
    }

    public final void setBuildingsEnabled(boolean enabled) {
    }

    /**
     * No SecurityException here without location permission, unlike Google Maps.
     */
    public final void setMyLocationEnabled(boolean enabled) {
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void moveCamera(CameraUpdate update) {
    }

    public final void animateCamera(CameraUpdate update) {
    }

    public final void clear() {
    }

    public final Marker addMarker(MarkerOptions options) {
        return new Marker();
    }

    public final void setOnMyLocationButtonClickListener(OnMyLocationButtonClickListener listener) {
    }
}
