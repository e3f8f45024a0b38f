/*
 * Performs one enrollment request and classifies the outcome from the response and the current
 * network state.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.api.WixiApiConsumer
import ai.milera.sdk.wixicore.WixiCore
import ai.milera.sdk.wixicore.WixiNetworkTransport
import java.util.concurrent.Callable

class EnrollmentTask(
        private val apiConsumer: WixiApiConsumer,
        private val networkTransport: WixiNetworkTransport
) : Callable<EnrollmentResult> {
    override fun call(): EnrollmentResult = getClientId()


    private fun getClientId(): EnrollmentResult {
        // The request is sent before any network check, so it is attempted even when offline.
        val enrollmentResponse = apiConsumer.enroll()
        val clientId: String? = enrollmentResponse?.clientId
        // Network checks take precedence: with no transport the status is NO_WIFI even if a client
        // id came back. FAILURE results only when the network is usable and the id is null.
        val enrollmentStatus = when {
            networkTransport.hasNoTransport() -> WixiCore.WixiEnrollmentStatus.NO_WIFI
            networkTransport.isInternetUnreachable() -> WixiCore.WixiEnrollmentStatus.NO_INTERNET
            clientId == null -> WixiCore.WixiEnrollmentStatus.FAILURE
            else -> WixiCore.WixiEnrollmentStatus.SUCCESS
        }
        return EnrollmentResult(clientId, enrollmentStatus)
    }
}
