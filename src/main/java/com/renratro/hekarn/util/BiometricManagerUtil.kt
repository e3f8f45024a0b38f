/*
 * Asks BiometricManager, obtained from the context, whether the given authenticator flags can be
 * used, and returns its status code.
 */
package com.renratro.hekarn.util

import android.content.Context
import androidx.biometric.BiometricManager

/**
 * Wrapper for the [BiometricManager] class.
 */
object BiometricManagerUtil {

    fun canAuthenticate(context: Context, authenticators: Int) =
        BiometricManager.from(context).canAuthenticate(authenticators)

}
