/*
 * Abstracts GPS access so callers need not know whether the device has a GPS provider. The factory
 * picks either a real LocationManager-backed implementation or an inert one, and fixes arrive as
 * Results through LocationResultChangeListener.
 */
package com.renratro.diag.hardware.gps;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.renratro.diag.engine.util.Result;

public interface GpsHardware {

    boolean isPoweredOn();

    void startLocationEvents(LocationResultChangeListener gpsLocationResultListener);

    void stopLocationEvents();

    boolean exists();


    static GpsHardware withGpsProvider(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        // The provider must both be listed and be returned by getProvider before real hardware is
        // assumed.
        if (locationManager != null &&
                locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER) &&
                locationManager.getProvider(LocationManager.GPS_PROVIDER) != null) {
            return new AndroidGpsHardware(locationManager);
        }
        // Without a location service or GPS provider, callers get an object that reports absent
        // and never emits events.
        return new NoGpsHardware();
    }

    interface LocationResultChangeListener {
        void newLocationResult(Result<Location> gpsLocationResult);
    }
}
