/*
 * Normalises Shopify ids: every method first reduces its input to a raw id through the private
 * rawId, so a raw id, a gid or a Base64-encoded gid all work, and the to* methods then build a
 * plain gid of their type from that raw id.
 */
package co.belvirex.app.utils.helpers

import android.util.Base64
import com.shopify.buy3.Storefront

object RawIdHelper : RawIdHelperInterface {

    private const val GID_PREFIX = "gid://"
    private const val SHOPIFY_GID = "gid://shopify/"

    override fun rawId(product: Storefront.Product): String = rawId(product.id.toString())

    override fun rawId(variant: Storefront.ProductVariant): String = rawId(variant.id.toString())

    override fun toProductId(id: String): String = toGid("Product", id)

    override fun toVariantId(id: String): String = toGid("ProductVariant", id)

    override fun toCollectionId(id: String): String = toGid("Collection", id)

    override fun toCollectionId(id: Long): String = toGid("Collection", id.toString())

    private fun toGid(type: String, id: String): String = "$SHOPIFY_GID$type/${rawId(id)}"

    /**
     * The last path segment of the (decoded) gid, without any query: "gid://shopify/Product/1?a=b"
     * gives "1". A raw id is returned unchanged.
     */
    private fun rawId(id: String): String =
        decodeIfBase64Gid(id.trim()).substringBefore('?').trimEnd('/').substringAfterLast('/')

    private fun decodeIfBase64Gid(id: String): String {
        if (id.startsWith(GID_PREFIX)) return id
        val decoded = try {
            String(Base64.decode(id, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: IllegalArgumentException) {
            return id
        }
        return if (decoded.startsWith(GID_PREFIX)) decoded else id
    }
}
