package com.renratro.hekarn.core.hardware.battery

/**
 * Lets battery code read properties without holding a BatteryManager directly, so a substitute can
 * supply the values.
 */
interface IntProperty {
    /**
     * See [BatteryManager.getIntProperty]
     *
     * @param id  is one of the following keys:
     *
     *  * BATTERY_PROPERTY_CAPACITY returns an integer describing remaining
     *  battery capacity as an integer percentage of total capacity (with no fractional part).
     *
     *  * BATTERY_PROPERTY_CHARGE_COUNTER returns an integer containing
     *  the battery's remaining charge, measured in microampere-hours.
     *
     *  * BATTERY_PROPERTY_CURRENT_AVERAGE returns a long integer representing
     *  the average battery current (when charging, it should be positive, otherwise, it should
     *  be negative), measured in microamperes.
     *
     *  * BATTERY_PROPERTY_CURRENT_NOW returns a long integer representing the instantaneous
     *  battery current (positive if it is charging, negative if it is discharging), measured
     *  in microamperes.
     *
     * @see [BatteryManager.BATTERY_PROPERTY_CAPACITY]
     * @see [BatteryManager.BATTERY_PROPERTY_CHARGE_COUNTER]
     * @see [BatteryManager.BATTERY_PROPERTY_CURRENT_AVERAGE]
     * @see [BatteryManager.BATTERY_PROPERTY_CURRENT_NOW]
     */
    fun intProperty(id: Int): Int
}
