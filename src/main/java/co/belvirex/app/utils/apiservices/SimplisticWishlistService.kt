/*
 * Retrofit calls for a wishlist: a fetch by customer id and ctk hash, and adding or removing a
 * variant with a JSON body. All three return a WishlistResponse.
 */
package co.belvirex.app.utils.apiservices

import co.belvirex.app.models.wishlist.WishlistRemoveRequestBody
import co.belvirex.app.models.wishlist.WishlistRequestBody
import co.belvirex.app.models.wishlist.WishlistResponse
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface SimplisticWishlistService {
    @GET("wishlist")
    fun getWishlist(@Query("customer_id") customerId: String, @Query("ctk") ctkHash: String): Call<WishlistResponse>

    /**
     * The add and remove bodies are separate model types.
     */
    @POST("wishlist/add")
    fun addVariant(@Body body: WishlistRequestBody): Call<WishlistResponse>

    @POST("wishlist/remove")
    fun removeVariant(@Body body: WishlistRemoveRequestBody): Call<WishlistResponse>
}
