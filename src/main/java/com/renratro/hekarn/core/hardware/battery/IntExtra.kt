/*
 * Reads an integer extra by key, falling back to a default value.
 */
package com.renratro.hekarn.core.hardware.battery

interface IntExtra {
    /**
     * See [Intent.getIntExtra]
     */
    fun intExtra(extraKey: String, defaultValue: Int = -1): Int
}
