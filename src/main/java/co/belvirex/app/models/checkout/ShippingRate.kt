/*
 * A shipping option: its handle, display title and price.
 */
package co.belvirex.app.models.checkout

import java.math.BigDecimal

data class ShippingRate(val handle: String, val title: String, val price: BigDecimal)
