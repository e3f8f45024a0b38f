/*
 * Carries one health check status, plus an optional health item and an optional tips list that
 * both default to null.
 */
package ai.milera.sdk.managementhub

import ai.milera.sdk.wixicore.WixiHealthCheck
import ai.milera.sdk.wixicore.WixiHealthItem
import ai.milera.sdk.wixicore.WixiTip

internal data class HealthOnProgressDetails(
        val status: WixiHealthCheck.WixiHealthCheckStatus,
        val wixiHealthItem: WixiHealthItem? = null,
        val wixiTipsList: List<WixiTip>? = null)
