/*
 * Holds a found Bluetooth device's name and address; getNameOrAddress gives the address when the
 * name is null.
 */
package com.renratro.diag.hardware.bluetooth;

public class BtDevice {
    public final String name;
    public final String macAddress;

    BtDevice(String name, String macAddress) {
        this.name = name;
        this.macAddress = macAddress;
    }

    public String getNameOrAddress() {
        return name != null ? name : macAddress;
    }
}
