package ai.milera.sdk.managementhub

import ai.milera.sdk.wixicore.VenueIdStatus
import ai.milera.sdk.wixicore.WixiHealthCheck
import ai.milera.sdk.wixicore.WixiHealthItem
import ai.milera.sdk.wixicore.WixiTip
import ai.milera.sdk.wixicore.WixiVenueId

/**
 * <p>Holds {@link WixiHealthCheck} result information.
 */
data class HealthCheckResult (
        var venueId: WixiVenueId? = null,
        var venueIdStatus: VenueIdStatus? = null,
        var healthItem: WixiHealthItem? = null,
        var tipsList: List<WixiTip>? = null,
        var healthCheckStatus: WixiHealthCheck.WixiHealthCheckStatus? = null
)
