/*
 * Holds one cart line's ids, handle, price and quantity for analytics payloads.
 */
package co.belvirex.app.analytics.models

import java.math.BigDecimal

data class CartItemAnalyticsModel(
    val productId: String,
    val variantId: String,
    val handle: String?,
    val price: BigDecimal,
    val quantity: Int
)
