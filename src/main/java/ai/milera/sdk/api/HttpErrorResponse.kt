/*
 * Pairs a numeric error code with a message, read from errorCode and message.
 */
package ai.milera.sdk.api

import com.google.gson.annotations.SerializedName

data class HttpErrorResponse(
    @SerializedName("errorCode")
    val errorCode: Int,
    @SerializedName("message")
    val errorMessage: String
)
