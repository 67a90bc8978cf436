/*
 * Runs a wishlist add or remove call as a suspend function and lets at most one request per
 * variant id run at a time in this instance; both public methods share one path, so an add and a
 * remove of the same variant also exclude each other.
 */
package co.belvirex.app.utils.helpers.wishlistnetworkrequesthelper

import co.belvirex.app.models.wishlist.Wishlist
import co.belvirex.app.models.wishlist.WishlistResponse
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import co.belvirex.app.utils.helpers.runService
import co.belvirex.app.utils.sealeds.exceptions.WishlistException
import java.util.Collections
import retrofit2.Call

class WishlistNetworkRequestHelper : WishlistNetworkRequestHelperInterface {

    private val variantsInFlight: MutableSet<String> = Collections.synchronizedSet(mutableSetOf())

    override suspend fun addVariantToWishlist(variantRawId: String, call: Call<WishlistResponse>): Wishlist? =
        run(variantRawId, call)

    override suspend fun removeVariantIdFromWishlist(variantId: String, call: Call<WishlistResponse>): Wishlist? =
        run(variantId, call)

    private suspend fun run(variantId: String, call: Call<WishlistResponse>): Wishlist? {
        if (!variantsInFlight.add(variantId)) {
            throw WishlistException.WishlistUpdateAlreadyRequestedException(variantId)
        }
        return try {
            SuspendAsyncHelper.runAsSuspendAsync<WishlistResponse> { success, failure ->
                call.runService(success, failure)
            }.wishlist
        } finally {
            // Runs on success, failure or cancellation, so the id is always freed for later
            // requests.
            variantsInFlight.remove(variantId)
        }
    }
}
