package co.belvirex.app.utils.helpers.wishlistnetworkrequesthelper

import co.belvirex.app.models.wishlist.Wishlist
import co.belvirex.app.models.wishlist.WishlistResponse
import retrofit2.Call

/**
 * Runs wishlist update requests, one at a time per variant.
 */
interface WishlistNetworkRequestHelperInterface {

    /**
     * @return the wishlist of the answer
     * @throws co.belvirex.app.utils.sealeds.exceptions.WishlistException.WishlistUpdateAlreadyRequestedException
     * when an update of this variant is still running
     */
    suspend fun addVariantToWishlist(variantRawId: String, call: Call<WishlistResponse>): Wishlist?

    suspend fun removeVariantIdFromWishlist(variantId: String, call: Call<WishlistResponse>): Wishlist?
}
