/*
 * Caches the newest known location. updateLocation scans the last-known location of every enabled
 * provider and keeps the most recent one, and the getters only read that cache. Call
 * updateLocation before the getters; until it has found a location they return 0.
 */
package co.branotec.service;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

/**
 * The device's position from the newest last-known fix of the enabled location providers.
 */
public class LocationHelper {

    private final Context context;
    private Location location;

    public LocationHelper(Context context) {
        this.context = context;
    }

    /**
     * Keeps the previous fix when no provider has a newer one or the location permission is
     * missing.
     */
    public void updateLocation() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null)
            return;
        try {
            for (String provider : manager.getProviders(true)) {
                Location fix = manager.getLastKnownLocation(provider);
                // Comparing times keeps a staler reading from replacing a newer one: a reading
                // taken at time 5000 stays in place against one taken at 3000.
                if (fix != null && (location == null || fix.getTime() > location.getTime()))
                    location = fix;
            }
        } catch (SecurityException e) {
            // A missing permission stops the scan at that point, but locations already taken from
            // earlier providers in this same pass are kept.
            e.printStackTrace();
        }
    }

    public boolean canGetLocation() {
        return location != null;
    }

    public double getLatitude() {
        // 0 cannot be told apart from a real coordinate of 0; canGetLocation is what separates the
        // two cases.
        return location == null ? 0 : location.getLatitude();
    }

    public double getLongitude() {
        return location == null ? 0 : location.getLongitude();
    }
}
