package co.belvirex.app.utils.dataSources.shopify.collections

import co.belvirex.app.utils.dataSources.shopify.helper.collectionFields
import co.belvirex.app.utils.dataSources.shopify.helper.edges
import co.belvirex.app.utils.dataSources.shopify.helper.imageFields
import co.belvirex.app.utils.helpers.RawIdHelper
import com.shopify.buy3.Storefront

/**
 * Storefront queries for collections. Single-collection queries answer in `node`, id lists in
 * `nodes` (request order, null for unknown ids).
 */
object CollectionQueries {

    private const val SHOP_COLLECTIONS_LIMIT = 250
    private const val SHOP_COLLECTION_PRODUCTS_LIMIT = 10

    fun queryForCollectionsWithProducts() = Storefront.query {
        field("shop") {
            field("collections", "first" to SHOP_COLLECTIONS_LIMIT) {
                field("pageInfo") { fields("hasNextPage", "hasPreviousPage") }
                edges { collectionFields(SHOP_COLLECTION_PRODUCTS_LIMIT) }
            }
        }
    }

    fun queryForNotificationsCollections(nodeIds: List<String>) = Storefront.query {
        field("nodes", "ids" to nodeIds) {
            on("Collection") {
                fields("id", "title", "handle", "description")
                field("image") { imageFields() }
            }
        }
    }

    fun queryForCollectionsWithProducts(nodeIds: List<String>, productLimit: Int) = Storefront.query {
        field("nodes", "ids" to nodeIds) { on("Collection") { collectionFields(productLimit) } }
    }

    /**
     * [collectionId] may be a raw id or a (Base64) global id.
     */
    fun queryForCollectionWithProducts(collectionId: String, productLimit: Int) = Storefront.query {
        field("node", "id" to RawIdHelper.toCollectionId(collectionId)) {
            on("Collection") { collectionFields(productLimit) }
        }
    }

    /**
     * Selects `collectionByHandle` under the alias `node`, so the answer reads like the id lookup.
     */
    fun queryForCollectionWithProductsByHandle(collectionHandle: String, productLimit: Int) = Storefront.query {
        field("collectionByHandle", "handle" to collectionHandle, alias = "node") {
            field("__typename")
            collectionFields(productLimit)
        }
    }
}
