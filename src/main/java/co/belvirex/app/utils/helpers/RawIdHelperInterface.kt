package co.belvirex.app.utils.helpers

import com.shopify.buy3.Storefront

/**
 * Converts between Shopify global ids ("gid://shopify/Product/123", possibly Base64-encoded) and
 * raw numeric ids ("123").
 */
interface RawIdHelperInterface {
    fun rawId(product: Storefront.Product): String
    fun rawId(variant: Storefront.ProductVariant): String
    fun toProductId(id: String): String
    fun toVariantId(id: String): String
    fun toCollectionId(id: String): String
    fun toCollectionId(id: Long): String
}
