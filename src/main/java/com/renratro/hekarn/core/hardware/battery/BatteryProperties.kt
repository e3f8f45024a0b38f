package com.renratro.hekarn.core.hardware.battery

/**
 * The capacity property of the battery is defined as the remaining capacity expressed as
 * a percentage of full capacity. Values between 0 and 100 inclusive are the only
 * values that are valid for this property.
 */
data class BatteryProperties(val capacity: Int = 0,

                             /**
                              * The charge_counter property of the battery is defined as the remaining capacity of the battery expressed in microampere-hours.
                              */
                             val chargeCounter: Int = 0,

                             /**
                              * Average battery current over a period of time, in microamperes.
                              * Positive values are for charging current, negative values are for discharging current.
                              */
                             val currentAverage: Int = 0,

                             /**
                              * Instantaneous battery current in microamperes.
                              * Positive values are for charging current, negative values are for discharging current
                              */
                             val currentNow: Int = 0,

                             /**
                             The status property of the battery is defined as the charge status. It can be one of the following:

                            BATTERY_STATUS_CHARGING
                            BATTERY_STATUS_DISCHARGING
                            BATTERY_STATUS_NOT_CHARGING
                            BATTERY_STATUS_FULL
                            BATTERY_STATUS_UNKNOWN
                             */
                             val status: Int = 0)
