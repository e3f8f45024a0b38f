/*
 * Groups partner and partner-app identifiers and secrets for Gson mapping.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

/**
 * Every field defaults to an empty string, so PartnerInfo() can be built with no arguments.
 */
data class PartnerInfo(

    @SerializedName("partnerId")
    val partnerId: String = "",

    @SerializedName("partnerSecret")
    val partnerSecret: String = "",

    @SerializedName("partnerAppId")
    val partnerAppId: String = "",

    @SerializedName("partnerAppSecret")
    val partnerAppSecret: String = "",

    @SerializedName("partnerPlatformId")
    val partnerPlatformId: String = ""
)
