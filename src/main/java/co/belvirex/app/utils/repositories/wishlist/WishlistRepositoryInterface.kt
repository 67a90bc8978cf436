/*
 * Declares the contract for a wishlist data source. Items load one page at a time, and each page
 * comes back as a nullable list paired with a flag. Variant ids are kept in a cache that a suspend
 * call refreshes. Adding or removing an item returns the updated Wishlist, or null.
 */
package co.belvirex.app.utils.repositories.wishlist

import co.belvirex.app.models.wishlist.Wishlist
import co.belvirex.app.utils.pokos.ProductWithVariantId

import com.shopify.buy3.Storefront

interface WishlistRepositoryInterface {
    suspend fun getWishlistItems(page: Int): Pair<List<ProductWithVariantId>?, Boolean>
    fun isWishlistEnabled(): Boolean
    fun supportsMultipleWishlists(): Boolean
    fun resetDataSource()
    fun onLogout()
    suspend fun refreshCachedWishlistVariantsIds()
    val cachedWishlistVariantsRawIds: List<String>
    suspend fun addItemToWishlist(variantRawId: String, product: Storefront.Product): Wishlist?
    suspend fun removeProductFromWishlist(product: Storefront.Product): Wishlist?
    suspend fun checkInList(productId: String): Boolean
}
