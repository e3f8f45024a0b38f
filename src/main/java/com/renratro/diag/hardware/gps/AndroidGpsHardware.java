/*
 * Reports GPS provider state from a LocationManager and streams GPS fixes to one listener at a
 * time. It does this through a LocationResultChangeMonitor that it registers and removes itself.
 */
package com.renratro.diag.hardware.gps;

import android.annotation.SuppressLint;
import android.location.LocationManager;

import com.renratro.diag.engine.util.Result;

class AndroidGpsHardware implements GpsHardware {

    private final LocationManager locationManager;
    private LocationResultChangeMonitor monitor;

    AndroidGpsHardware(LocationManager locationManager) {
        this.locationManager = locationManager;
    }

    @Override
    public boolean exists() {
        // Always true, because the factory in GpsHardware builds this class only after finding a
        // GPS provider.
        return true;
    }

    @Override
    public boolean isPoweredOn() {
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    @SuppressLint("MissingPermission")
    public void startLocationEvents(GpsHardware.LocationResultChangeListener listener) {
        // Removes any earlier monitor first, so repeated starts leave only the newest listener
        // subscribed.
        stopLocationEvents();

        monitor = new LocationResultChangeMonitor(listener);
        try {
            // Asks for updates at most every 1000 ms and 1 metre of movement; a null Looper makes
            // callbacks run on the calling thread's looper.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, monitor, null);
        } catch (Exception ex) {
            // The failure reaches the caller through the same listener as fixes; the monitor field
            // stays set.
            listener.newLocationResult(Result.failure("Exception caught in requesting location updates: " + ex.toString()));
        }
    }

    @Override
    @SuppressLint("MissingPermission")
    public void stopLocationEvents() {
        // Safe to call repeatedly; after the first call the monitor is null and nothing happens.
        if (monitor != null) {
            locationManager.removeUpdates(monitor);
            monitor = null;
        }
    }
}
