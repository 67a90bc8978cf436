package co.belvirex.app.utils.services

import co.belvirex.app.models.swym.SwymIntegrationRequest
import co.belvirex.app.models.swym.SwymIntegrationResult
import retrofit2.http.Body
import retrofit2.http.POST

/**
 * The app backend's (Parse REST) cloud function that registers the user with Swym and returns its
 * reg and session ids.
 */
interface SwymRegIdService {
    @POST("functions/mobile_getSwymIds")
    suspend fun fetchSwymIds(@Body request: SwymIntegrationRequest): SwymIntegrationResult
}
