/*
 * Builds the field selections that the Storefront queries share. collectionFields nests
 * productFields, productFields nests variantFields, and variantFields and productFields both nest
 * imageFields, mostly inside edges. Requested metafields are selected under aliases made from
 * their namespace and key.
 */
package co.belvirex.app.utils.dataSources.shopify.helper

import co.belvirex.app.utils.pokos.Metafield
import com.shopify.buy3.Storefront

/**
 * The field sets the app's Storefront queries share.
 */

/** The alias a required metafield is selected under: read it with `product.metafield(alias)`. */
val Metafield.alias: String
    get() = "mf_" + "${namespace}_$key".replace(Regex("[^_0-9A-Za-z]"), "_")

/**
 * Wraps the given node selection in edges together with each edge's cursor, so that a connection
 * can be paged from the last cursor.
 */
fun Storefront.Selection.edges(node: Storefront.Selection.() -> Unit) =
    field("edges") { field("cursor"); field("node", sub = node) }

fun Storefront.Selection.imageFields() = fields("id", "altText", "originalSrc", "transformedSrc")

fun Storefront.Selection.metafieldFields() = fields("id", "namespace", "key", "value", "type")

fun Storefront.Selection.variantFields() = apply {
    fields("id", "title", "availableForSale", "price", "compareAtPrice")
    field("selectedOptions") { fields("name", "value") }
    field("image") { imageFields() }
    // presentmentPrice picks the chosen currency from these edges, so a currency that is not among
    // the first 20 pairs falls back to the shop price.
    field("presentmentPrices", "first" to 20) {
        edges {
            field("price") { fields("amount", "currencyCode") }
            field("compareAtPrice") { fields("amount", "currencyCode") }
        }
    }
}

/**
 * [limit] caps the images, variants and collections read with the product.
 */
fun Storefront.Selection.productFields(requiredMetafields: List<Metafield>? = null, limit: Int = 50) = apply {
    fields("id", "title", "handle", "description", "descriptionHtml", "availableForSale", "onlineStoreUrl")
    fields("vendor", "productType", "tags")
    field("options") { fields("id", "name", "values") }
    field("images", "first" to limit) { edges { imageFields() } }
    field("variants", "first" to limit) { edges { variantFields() } }
    field("collections", "first" to limit) { edges { fields("id", "title", "handle") } }
    requiredMetafields?.forEach {
        // Each metafield gets its own alias so that several can be selected side by side. For
        // example, namespace "my-app" with key "size.eu" becomes mf_my_app_size_eu.
        field("metafield", "namespace" to it.namespace, "key" to it.key, alias = it.alias) { metafieldFields() }
    }
}

fun Storefront.Selection.collectionFields(productLimit: Int) = apply {
    fields("id", "title", "handle", "description")
    field("image") { imageFields() }
    field("products", "first" to productLimit) {
        field("pageInfo") { fields("hasNextPage", "hasPreviousPage") }
        // Uses productFields with its defaults: no metafields and up to 50 images, variants and
        // collections per product.
        edges { productFields() }
    }
}
