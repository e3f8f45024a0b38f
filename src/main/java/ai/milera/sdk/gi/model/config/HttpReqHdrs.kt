/*
 * Gson wrapper for the list of Hdr entries under the key hdrs.
 */
package ai.milera.sdk.gi.model.config

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class HttpReqHdrs(
    @Expose
    @SerializedName("hdrs")
    var hdrs: List<Hdr>? = null
)
