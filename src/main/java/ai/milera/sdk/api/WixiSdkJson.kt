/*
 * Gson model whose partnerInfo field is read by name and may be null.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class WixiSdkJson (@SerializedName("partnerInfo") val partnerInfo: PartnerInfo?)
