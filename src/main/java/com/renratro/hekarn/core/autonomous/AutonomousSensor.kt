/*
 * Config map keys read by the sensor factories, which repeat them as literals.
 */
package com.renratro.hekarn.core.autonomous

object AutonomousSensor {
    const val CONFIG_LESS_THAN = "lessThan"
    const val CONFIG_MORE_THAN = "moreThan"
    const val CONFIG_NUMBER_OF_SIGNALS = "numberOfSignals"
}
