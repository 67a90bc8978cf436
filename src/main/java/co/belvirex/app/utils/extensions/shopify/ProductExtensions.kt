package co.belvirex.app.utils.extensions.shopify

import co.belvirex.app.utils.helpers.RawIdHelperInterface
import com.shopify.buy3.Storefront

/**
 * Raw ids of the product's variants, skipping null edges and nodes; the list is empty when
 * variants are absent.
 */
fun Storefront.Product.variantsRawIds(rawIdHelper: RawIdHelperInterface): List<String> =
    variants?.edges?.mapNotNull { it?.node?.let { variant -> rawIdHelper.rawId(variant) } }.orEmpty()
