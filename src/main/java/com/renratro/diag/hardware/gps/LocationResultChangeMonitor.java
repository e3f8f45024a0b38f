/*
 * Adapts LocationManager callbacks to the single LocationResultChangeListener. Fixes become
 * successes, and a null fix or a disabled GPS provider becomes a failure Result.
 */
package com.renratro.diag.hardware.gps;

import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.renratro.diag.engine.util.Result;

class LocationResultChangeMonitor implements LocationListener {

    private final GpsHardware.LocationResultChangeListener listener;

    LocationResultChangeMonitor(GpsHardware.LocationResultChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is reported as a failure rather than passed on.
        if (location != null) {
            listener.newLocationResult(Result.success(location));
        } else {
            listener.newLocationResult(Result.failure("Location returned is null"));
        }
    }

    /**
     * Only location changes and GPS being disabled reach the listener; status and enable events
     * are dropped.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        // ignore this event
    }

    @Override
    public void onProviderEnabled(String s) {
        // ignore this event
    }

    @Override
    public void onProviderDisabled(String provider) {
        // Disabling other providers is ignored, because this monitor is only registered for GPS.
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
            listener.newLocationResult(Result.failure("GPS_PROVIDER is disabled"));
        }
    }
}
