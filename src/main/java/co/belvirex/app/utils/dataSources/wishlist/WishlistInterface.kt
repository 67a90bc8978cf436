/*
 * Sets the contract every wishlist backend meets: an enabled check, a multiple-wishlists flag, and
 * suspend calls to fetch, add and remove that return the resulting wishlist or null.
 */
package co.belvirex.app.utils.dataSources.wishlist

import co.belvirex.app.models.wishlist.Wishlist
import com.shopify.buy3.Storefront

interface WishlistInterface {
    val supportsMultipleWishlists: Boolean

    fun isEnabled(): Boolean

    suspend fun fetchWishlist(): Wishlist?

    suspend fun addItemToWishlist(variantRawId: String, product: Storefront.Product, wishlist: Wishlist?): Wishlist?

    suspend fun removeVariantsFromWishlist(
        variantsRawIds: List<String>,
        product: Storefront.Product,
        wishlist: Wishlist?
    ): Wishlist?
}
