package co.belvirex.app.utils.extensions.shopify

import com.shopify.buy3.Storefront
import java.math.BigDecimal

// Kept apart from getCurrencyPrice(): the property compiles to the same JVM name.

val Storefront.ProductVariant.currencyPrice: BigDecimal
    get() = getCurrencyPrice()

/**
 * Compare-at price in the chosen currency like [currencyPrice]; zero when the variant has none.
 */
val Storefront.ProductVariant.currencyCompareAtPrice: BigDecimal
    get() = presentmentPrice { it.compareAtPrice } ?: compareAtPrice ?: BigDecimal.ZERO

/**
 * The currency price of the product's first variant; zero without variants.
 */
val Storefront.Product.price: BigDecimal
    get() = variants?.edges?.firstOrNull()?.node?.getCurrencyPrice() ?: BigDecimal.ZERO
