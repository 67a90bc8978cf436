/*
 * Wishlist data shapes: the items, the API answer, and the bodies that add or remove one variant
 * for a customer.
 */
package co.belvirex.app.models.wishlist

data class WishItem(
    val productHandle: String? = null,
    val productId: String = "",
    val variantId: String = "",
)

class Wishlist(var items: List<WishItem> = emptyList())

/** Simplistic wishlist API answer. */
data class WishlistResponse(val wishlist: Wishlist? = null)

/**
 * Unlike the remove body, carries the product id and handle along with the variant.
 */
data class WishlistRequestBody(
    val customerId: String,
    val productId: String,
    val variantRawId: String,
    val productHandle: String?,
    val ctkHash: String,
)

data class WishlistRemoveRequestBody(
    val customerId: String,
    val variantRawId: String,
    val ctkHash: String,
)
