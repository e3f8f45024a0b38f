/*
 * Declares one Retrofit call: an empty POST to the base URL root that returns its body as a
 * String.
 */
package ai.milera.sdk.api

import retrofit2.Call
import retrofit2.http.POST

interface InternetApi {

    @POST("/")
    fun postToInternet(): Call<String>
}
