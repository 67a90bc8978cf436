/*
 * Holds a checkout snapshot: totals, line items, the shipping address, and the available and
 * chosen shipping rates.
 */
package co.belvirex.app.models.checkout

import java.math.BigDecimal

data class Checkout(
    val id: String,
    val email: String? = null,
    val webUrl: String? = null,
    val subtotalPrice: BigDecimal? = null,
    val totalPrice: BigDecimal? = null,
    val lineItems: List<CheckoutLineItem> = emptyList(),
    val shippingCheckoutAddress: ShippingCheckoutAddress = ShippingCheckoutAddress(null),
    val shippingRates: List<ShippingRate> = emptyList(),
    val shippingRate: ShippingRate? = null,
)

data class CheckoutLineItem(val id: String, val variantId: String?, val title: String, val quantity: Int)

/**
 * Wraps an optional address. Checkout defaults this wrapper to an empty one, so the field itself
 * is never null.
 */
data class ShippingCheckoutAddress(val address: CheckoutAddress?)
