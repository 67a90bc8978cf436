/*
 * Adds the variant's raw id and product to the wishlist, posts the result and logs the favorite;
 * any exception skips the log and, except NoVariantsToRemoveFromWishlistException, becomes an
 * error event.
 */
package co.belvirex.app.productdetails.modules.details

import co.belvirex.app.utils.sealeds.exceptions.WishlistException

import com.shopify.buy3.Storefront

suspend fun LegacyProductDetailsViewModel.addSelectedVariantToWishlist(variant: Storefront.ProductVariant, product: Storefront.Product) {
    try {

        wishlistLiveData.postValue(wishlistRepository.addItemToWishlist(rawIdHelper.rawId(variant), product))
        analyticsHelper.logFavoritedItem(product)

    } catch (error: Exception) {
        if (error !is WishlistException.NoVariantsToRemoveFromWishlistException) {
            sendUpdateWishlistErrorEvent(error)
        }
    }
}
