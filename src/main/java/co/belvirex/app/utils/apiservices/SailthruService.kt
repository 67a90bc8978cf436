/*
 * Retrofit calls to Sailthru: a multipart POST to user with the key, signature, format and JSON
 * vars as parts, and a POST to subscribe with a serialized request body.
 */
package co.belvirex.app.utils.apiservices

import co.belvirex.app.models.sailthru.SubscribeToBisSailthruRequest
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part

interface SailthruService {
    /**
     * Each part is a prebuilt RequestBody, so the caller chooses its media type.
     */
    @Multipart
    @POST("user")
    fun logCollectionViewed(
        @Part("api_key") key: RequestBody,
        @Part("sig") sig: RequestBody,
        @Part("format") format: RequestBody,
        @Part("json") vars: RequestBody,
    ): Call<ResponseBody>

    @POST("subscribe")
    fun subscribeToBIS(@Body request: SubscribeToBisSailthruRequest): Call<ResponseBody>
}
