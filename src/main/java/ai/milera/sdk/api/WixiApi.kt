/*
 * Declares the Retrofit HTTP calls the SDK makes: enrollment, discovery uploads, insights queries
 * and a geoip lookup. Each method only returns a Call, so nothing is sent until the caller runs
 * execute or enqueue. The discovery and insights calls carry the same three identity headers: an
 * id, the partner platform id and an app token. The geoip call sends the platform id and token but
 * no id.
 */
package ai.milera.sdk.api

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

internal interface WixiApi {
    @POST("/v2/enrollment")
    fun enroll(@Body partnerInfo: PartnerInfo): Call<Enrollment>

    @POST("/v2/discovery")
    fun discovery(
        @Header("X-WXDiscoverID") discoverOrHealthId: String,
        @Header("X-WXPlatformID") partnerPlatformId: String,
        @Header("X-WXAppToken") appToken: String,
        @Body discoveryRequest: DiscoveryRequest
    ): Call<DiscoveryResponse>

    /**
     * This call posts to the same path as discovery but with a batch body, and its Call<Void>
     * means any response body is discarded.
     */
    @POST("/v2/discovery")
    fun batch(
        @Header("X-WXDiscoverID") discoverOrHealthId: String,
        @Header("X-WXPlatformID") partnerPlatformId: String,
        @Header("X-WXAppToken") appToken: String,
        @Body batchRequest: BatchDiscoveryRequest
    ): Call<Void>

    /**
     * Retrofit turns the enum argument into the path segment with its string conversion.
     */
    @GET("/v2/insights/{itemType}")
    fun insights(
        @Header("X-WXDiscoverID") discoverOrHealthOrCombinedId: String,
        @Header("X-WXPlatformID") partnerPlatformId: String,
        @Header("X-WXAppToken") appToken: String,
        @Path("itemType") itemType: InsightsItemType
    ): Call<InsightsResponse>

    /**
     * This is the only call with a query parameter and the only one without an id header.
     */
    @GET("/v2/geoip")
    fun geoip(
        @Header("X-WXPlatformID") partnerPlatformId: String,
        @Header("X-WXAppToken") appToken: String,
        @Query("dns_resolver") dnsResolver: String
    ): Call<GeoIpDetail>
}
