/*
 * start registers this object for GPS updates and seeds the fix from the last known location. From
 * then on, onLocationChanged overwrites the two coordinate fields that the getters read.
 * updateLocation can be called at any time to refresh from the cached fix, and stop unregisters
 * the updates. Permission errors are printed and swallowed, so callers see no failure.
 */
package com.melvirix.ecard.common;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

/**
 * Keeps the phone's last location fix (0.0, 0.0 until there is one). start() follows GPS updates,
 * stop() ends them; updateLocation() takes the last known fix. Without the location permission the
 * fix stays as it is.
 */
public class GPSManager implements LocationListener {
    private final LocationManager locationManager;
    private double latitude;
    private double longitude;

    public GPSManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void start() {
        try {
            // Updates at most once per 1000 ms with no minimum distance, delivered on the main
            // looper, so the fields are written on the main thread.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        } catch (SecurityException e) {
            e.printStackTrace();
        }
        // Gives the getters a value right away instead of waiting for the first GPS callback.
        updateLocation();
    }

    public void stop() {
        locationManager.removeUpdates(this);
    }

    public void updateLocation() {
        try {
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // Falls back to the network provider's cached fix when GPS has none. If both are null,
            // the old coordinates stay.
            if (location == null) {
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                onLocationChanged(location);
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        latitude = location.getLatitude();
        longitude = location.getLongitude();
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
