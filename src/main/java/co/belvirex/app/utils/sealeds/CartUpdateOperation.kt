package co.belvirex.app.utils.sealeds

import co.belvirex.app.models.cart.CartItem

/**
 * Result of a cart change processed by the promo engine.
 */
sealed class CartUpdateOperation {
    class Success(val cartItems: List<CartItem>) : CartUpdateOperation()
}
