/*
 * Pairs the client id, null when enrollment returned none, with its enrollment status.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.wixicore.WixiCore

data class EnrollmentResult(
        val clientId: String?,
        val enrollmentStatus: WixiCore.WixiEnrollmentStatus
)
