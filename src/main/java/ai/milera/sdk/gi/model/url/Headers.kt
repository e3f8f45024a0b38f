/*
 * Holds the optional SOAPAction and JNAPAction header values read from JSON by Gson; either one
 * stays null when its key is missing.
 */
package ai.milera.sdk.gi.model.url

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

data class Headers(
        @Expose
        @SerializedName("SOAPAction")
        var soapAction: String? = null,
        @Expose
        @SerializedName("JNAPAction")
        var jnapAction: String? = null
)
