/*
 * Immutable snapshot of one battery reading. Each field holds the raw int passed to the
 * constructor, with no conversion or range check, so units and codes are exactly what the caller
 * read.
 */
package com.renratro.diag.hardware.battery;

/**
 * One battery reading from ACTION_BATTERY_CHANGED, with BatteryManager values; -1 when unknown.
 */
public class BatterySettings {
    public final int batteryLevel;
    public final int batteryStatus;
    public final int batteryHealth;
    public final int batteryPlugType;
    public final int batteryTemperature;
    public final int batteryVoltage;

    /**
     * All six arguments are ints in field order, so swapping two of them still compiles.
     */
    public BatterySettings(int level, int status, int health, int plugType, int temperature, int voltage) {
        this.batteryLevel = level;
        this.batteryStatus = status;
        this.batteryHealth = health;
        this.batteryPlugType = plugType;
        this.batteryTemperature = temperature;
        this.batteryVoltage = voltage;
    }
}
