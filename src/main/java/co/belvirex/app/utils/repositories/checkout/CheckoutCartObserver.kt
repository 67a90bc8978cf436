package co.belvirex.app.utils.repositories.checkout

import androidx.lifecycle.Observer
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.utils.repositories.promoengine.PromoEngineRepository

object CheckoutCartObserver : Observer<List<CartItem>?> {
    override fun onChanged(cartItems: List<CartItem>?) {
        // If true we ignore next update, reset immediately
        if (CheckoutRepository.ignoreNextCheckoutUpdate) {
            CheckoutRepository.ignoreNextCheckoutUpdate = false
            return
        }

        // A null cart is treated as an empty list, so the data-source check and the item update
        // always get a non-null list.
        val items = cartItems ?: listOf()

        // Switch data source
        if (CheckoutRepository.shouldSwitchDataSource(items)) {
            CheckoutRepository.switchDataSource()
        }

        when {
            /* Cart is empty. Clear existing checkout, if there is any */
            cartItems.isNullOrEmpty() -> {
                CheckoutRepository.clear()
            }

            /* Cart is not empty and checkout exists or should be created. Update checkout items */
            CheckoutRepository.checkout != null || PromoEngineRepository.createCheckoutOnCartModified -> {
                CheckoutRepository.updateCheckoutItems(items)
            }
        }
    }
}
