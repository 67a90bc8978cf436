package co.belvirex.app.utils.extensions.shopify

import co.belvirex.app.utils.helpers.PreferencesHelper
import com.shopify.buy3.Storefront
import java.math.BigDecimal

/**
 * The variant's price in the currency chosen in the preferences, when the variant has a
 * presentment price in it; otherwise its shop price.
 */
fun Storefront.ProductVariant.getCurrencyPrice(): BigDecimal =
    presentmentPrice { it.price } ?: price

/**
 * The presentment amount picked by [amount] for the chosen currency, or null.
 */
internal fun Storefront.ProductVariant.presentmentPrice(
    amount: (Storefront.ProductVariantPricePair) -> Storefront.MoneyV2?
): BigDecimal? {
    val currency = PreferencesHelper.instance.currency?.takeIf { it.isNotBlank() } ?: return null
    return presentmentPrices?.edges
        ?.mapNotNull { it?.node }
        ?.firstOrNull { amount(it)?.currencyCode?.toString() == currency }
        ?.let { amount(it)?.amount?.toString()?.toBigDecimalOrNull() }
}
