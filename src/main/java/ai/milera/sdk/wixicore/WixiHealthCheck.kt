/*
 * Groups the health callback, the venue-id callback and the statuses a health check reports.
 * onFetch defaults the item and the tips to null, so a status-only update needs neither.
 */
package ai.milera.sdk.wixicore

class WixiHealthCheck {
    interface HealthCallback {
        fun onFetch(healthCheckStatus: WixiHealthCheckStatus, healthItem: WixiHealthItem? = null,
                    tipsList: ArrayList<WixiTip>? = null)
    }

    interface WixiVenueIdCallback {
        fun onFetchVenueId(wixiVenueId: WixiVenueId)
    }

    enum class WixiHealthCheckStatus {
        RUNNING, COMPLETED, NO_WIFI, NO_INTERNET, NOT_ENROLLED, FAILURE, CANCELED
    }
}
