/*
 * Wishlist failures with fixed messages, except that adding accepts a custom message and the
 * duplicate-update case names the variant. NoVariantsToRemoveFromWishlistException is a single
 * object, so it can be compared by identity; every other case is a new instance each time.
 */
package co.belvirex.app.utils.sealeds.exceptions

sealed class WishlistException(override val message: String) : Exception() {
    class FetchSwymWishlistException : WishlistException("Failed to fetch the Swym wishlist")
    class FetchSimplisticWishlistException : WishlistException("Failed to fetch the Simplistic wishlist")
    class AddToWishlistException(message: String = "Failed to add the item to the wishlist") : WishlistException(message)
    class RemoveFromWishlistException : WishlistException("Failed to remove the item from the wishlist")
    object NoVariantsToRemoveFromWishlistException : WishlistException("No variants to remove from the wishlist")
    class WishlistUpdateAlreadyRequestedException(variantId: String) :
        WishlistException("A wishlist update of variant $variantId is already running")
}
