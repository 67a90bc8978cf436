/*
 * Retrofit calls to Klaviyo: event tracking through a GET with the encoded payload in data, and a
 * form POST for subscribeToBIS. Both return the raw response body.
 */
package co.belvirex.app.utils.apiservices

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface KlaviyoService {
    /** payload: the Base64 JSON of a LogEventKlaviyoRequest. */
    @GET("track")
    fun logEvent(@Query("data") payload: String): Call<ResponseBody>

    /**
     * The key is sent as form field a, alongside email, variant and platform.
     */
    @FormUrlEncoded
    @POST("v1/catalog/subscribe")
    fun subscribeToBIS(
        @Field("a") key: String,
        @Field("email") email: String,
        @Field("variant") variantId: String,
        @Field("platform") platform: String,
    ): Call<ResponseBody>
}
