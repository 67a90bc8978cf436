package co.belvirex.app.models.cart

import co.belvirex.app.models.recharge.RechargeProduct

/**
 * The stored form of a CartItem: ids instead of the Shopify objects (see CartRepository).
 */
data class CartItemRep(
    val productId: String,
    val variantId: String,
    val count: Int,
    val customAttributes: HashMap<String, String>?,
    val rechargeProduct: RechargeProduct?,
)
