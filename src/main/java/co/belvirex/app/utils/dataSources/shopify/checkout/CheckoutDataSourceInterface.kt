package co.belvirex.app.utils.dataSources.shopify.checkout

import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.CheckoutAddress
import co.belvirex.app.models.checkout.ShippingRate

/**
 * Checkout operations; each success receives the checkout as the shop returns it.
 */
interface CheckoutDataSourceInterface {

    fun createCheckout(items: List<CartItem>, success: (Checkout) -> Unit, failure: (Throwable) -> Unit)

    /** Replaces the checkout's line items with [items]. */
    fun updateCheckoutItems(id: String, items: List<CartItem>, success: (Checkout) -> Unit, failure: (Throwable) -> Unit)

    fun fetchCheckout(id: String, success: (Checkout) -> Unit, failure: (Throwable) -> Unit)

    /** Sets whichever of [email], [address] and [shippingRate] is given; none given fetches the checkout. */
    fun updateCheckout(
        id: String,
        email: String? = null,
        address: CheckoutAddress? = null,
        shippingRate: ShippingRate? = null,
        success: (Checkout) -> Unit,
        failure: (Throwable) -> Unit
    )

    /** The checkout with its available shipping rates in `shippingRates`. */
    fun fetchShippingRates(id: String, success: (Checkout) -> Unit, failure: (Throwable) -> Unit)
}
