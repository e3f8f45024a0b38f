/*
 * Exposes GPS location updates as a sensor of Location values. It is built only when the GPS
 * provider hardware reports that it exists; otherwise a sensor that reports absence is returned.
 * Starting first stops any running updates, then gives the listener to each result's onSuccess.
 */
package com.renratro.diag.hardware.sensors;

import android.content.Context;
import android.location.Location;

import com.renratro.diag.engine.util.Action1;
import com.renratro.diag.hardware.gps.GpsHardware;

class LocationSensorHardware implements SensorHardware<Location> {
    private final GpsHardware hardware;

    static SensorHardware<Location> constructSensor(Context context) {
        GpsHardware hardware = GpsHardware.withGpsProvider(context);
        return hardware.exists() ? new LocationSensorHardware(hardware) : new NoSensorHardware<>();
    }

    private LocationSensorHardware(GpsHardware hardware) {
        this.hardware = hardware;
    }

    @Override
    public boolean exists() {
        return true;
    }

    @Override
    public void start(Action1<Location> listener) {
        stop();
        hardware.startLocationEvents(r -> r.onSuccess(listener));
    }

    @Override
    public void stop() {
        hardware.stopLocationEvents();
    }
}
