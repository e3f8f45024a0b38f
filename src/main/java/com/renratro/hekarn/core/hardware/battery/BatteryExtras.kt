/*
 * Raw battery-intent integers; any field not supplied defaults to 0.
 */
package com.renratro.hekarn.core.hardware.battery

data class BatteryExtras(
    val status: Int = 0,
    val level: Int = 0,
    val scale: Int = 0,
    val health: Int = 0,
    val temperature: Int = 0,
    val voltage: Int = 0,
    val plugType: Int = 0
)
