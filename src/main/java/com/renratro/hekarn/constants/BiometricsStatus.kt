/*
 * Fixed set of four outcomes of a biometric authentication attempt.
 */
package com.renratro.hekarn.constants

enum class BiometricsStatus {
    AUTHENTICATION_PASSED,
    AUTHENTICATION_FAILED,
    BIOMETRY_NOT_ENROLLED,
    USER_CANCEL,
}
