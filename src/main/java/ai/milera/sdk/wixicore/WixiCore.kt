/*
 * Groups the enrollment callback with the statuses an enrollment can end in.
 */
package ai.milera.sdk.wixicore

class WixiCore {
    interface EnrollmentCompleteCallbackWithStatus {
        fun onCliendIdFetchCompletion(clientId: String?)
        fun onEnrollmentStatusChange(enrollmentStatus: WixiEnrollmentStatus)
    }

    enum class WixiEnrollmentStatus {
        SUCCESS, FAILURE, NO_WIFI, NO_INTERNET
    }
}
