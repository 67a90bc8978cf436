/*
 * Fetches Storefront products by collection, handle, id or id list, either with ShopifyHelper
 * callbacks or as suspend functions wrapped by SuspendAsyncHelper. The single-product lookups
 * share two steps. productQuery converts the id with RawIdHelper.toProductId and selects it under
 * node. productCall then reads it.node and turns a missing or non-Product node into
 * NullDataException. The extended lookup raises productFields' limit from 50 to 250.
 */
package co.belvirex.app.utils.dataSources.shopify.products

import co.belvirex.app.utils.dataSources.shopify.helper.ShopifyHelper
import co.belvirex.app.utils.dataSources.shopify.helper.edges
import co.belvirex.app.utils.dataSources.shopify.helper.metafieldFields
import co.belvirex.app.utils.dataSources.shopify.helper.productFields
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import co.belvirex.app.utils.pokos.Metafield
import co.belvirex.app.utils.sealeds.exceptions.AsyncException
import com.shopify.buy3.GraphError
import com.shopify.buy3.QueryGraphCall
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID

/**
 * Products from the Storefront API. Product ids may be raw or global ids; an unknown id or handle
 * fails with [AsyncException.NullDataException].
 */
object ShopifyProductsDataSource : ProductsDataSourceInterface {

    /**
     * Used by getExtendedProduct in place of productFields' default limit of 50.
     */
    private const val EXTENDED_LIMIT = 250

    override fun getProductsForCollection(
        collectionId: ID,
        productLimit: Int,
        cursor: String?,
        collectionTitle: String?,
        productCollectionSortKey: Storefront.ProductCollectionSortKeys?,
        isSortReversed: Boolean,
        tags: List<String>,
        success: (Storefront.QueryRoot) -> Unit,
        failure: (error: GraphError) -> Unit
    ): QueryGraphCall {
        // listOfNotNull drops every argument whose source is absent. With no cursor, no sort key
        // and no tags, only first and reverse are sent. Each tag becomes its own filter object, so
        // ["sale","new"] becomes [{tag: sale}, {tag: new}].
        val arguments = listOfNotNull(
            "first" to productLimit,
            cursor?.let { "after" to it },
            productCollectionSortKey?.let { "sortKey" to it },
            "reverse" to isSortReversed,
            tags.takeIf { it.isNotEmpty() }?.let { "filters" to it.map { tag -> mapOf("tag" to tag) } }
        )
        val query = Storefront.query {
            // The collection id is sent as given, without RawIdHelper conversion. A node that is
            // not a Collection yields none of these fields.
            field("node", "id" to collectionId) {
                on("Collection") {
                    fields("id", "title", "handle")
                    field("products", *arguments.toTypedArray()) {
                        field("pageInfo") { fields("hasNextPage", "hasPreviousPage") }
                        edges { productFields() }
                    }
                }
            }
        }
        return ShopifyHelper.observableCall(query, success, failure)
    }

    override fun findProductByHandle(
        handle: String,
        requiredMetafields: List<Metafield>?,
        success: (Storefront.Product) -> Unit,
        failure: (error: Throwable) -> Unit
    ): QueryGraphCall {
        val query = Storefront.query {
            // The alias node lets productCall read the result from it.node, just as it does for
            // the id lookups.
            field("productByHandle", "handle" to handle, alias = "node") {
                field("__typename")
                productFields(requiredMetafields)
            }
        }
        return productCall(query, "handle $handle", success, failure)
    }

    override fun findProductById(
        productId: String,
        requiredMetafields: List<Metafield>?,
        success: (Storefront.Product) -> Unit,
        failure: ((error: Throwable) -> Unit)?
    ): QueryGraphCall =
        productCall(productQuery(productId) { productFields(requiredMetafields) }, "id $productId", success) {
            // failure is optional here. When it is null, both GraphErrors and a missing product
            // end without any callback.
            failure?.invoke(it)
        }

    override fun findProductsById(
        productsIds: List<String>,
        success: (List<Storefront.Product>) -> Unit,
        failure: (error: GraphError) -> Unit
    ): QueryGraphCall {
        val query = Storefront.query {
            // Unknown ids come back as null entries in nodes, and so do nodes of another type. The
            // success wrapper drops them with filterIsInstance, so the list can be shorter than
            // productsIds but keeps request order.
            field("nodes", "ids" to productsIds.map { RawIdHelper.toProductId(it) }) {
                on("Product") { productFields() }
            }
        }
        return ShopifyHelper.observableCall(query, { success(it.nodes.filterIsInstance<Storefront.Product>()) }, failure)
    }

    /**
     * Bridges the callback version into a suspend call, with SuspendAsyncHelper supplying the
     * success and failure callbacks.
     */
    override suspend fun findProductById(productId: String, requiredMetafields: List<Metafield>?): Storefront.Product =
        SuspendAsyncHelper.runAsSuspendAsync { success, failure ->
            findProductById(productId, requiredMetafields, success, failure)
        }

    override suspend fun findProductByIdWithMetafieldNotCached(productId: String, metafield: Metafield): Storefront.Product =
        SuspendAsyncHelper.runAsSuspendAsync { success, failure ->
            val query = productQuery(productId) {
                productFields()
                // This metafield has no alias, so it is read from the product's plain metafield
                // field and not through Metafield.alias.
                field("metafield", "namespace" to metafield.namespace, "key" to metafield.key) { metafieldFields() }
            }
            productCall(query, "id $productId", success, failure)
        }

    override suspend fun findProductsById(productsIds: List<String>): List<Storefront.Product> =
        SuspendAsyncHelper.runAsSuspendAsync { success, failure -> findProductsById(productsIds, success, failure) }

    /**
     * The product with up to 250 images, variants and collections.
     */
    override suspend fun getExtendedProduct(productId: String): Storefront.Product =
        SuspendAsyncHelper.runAsSuspendAsync { success, failure ->
            productCall(productQuery(productId) { productFields(limit = EXTENDED_LIMIT) }, "id $productId", success, failure)
        }

    private fun productQuery(productId: String, fields: Storefront.Selection.() -> Unit) = Storefront.query {
        // The fields lambda applies only when the node is a Product.
        field("node", "id" to RawIdHelper.toProductId(productId)) { on("Product", fields) }
    }

    /**
     * description only goes into the NullDataException message, for example "No product with id
     * 123". GraphErrors reach failure unchanged.
     */
    private fun productCall(
        query: Storefront.QueryRootQuery,
        description: String,
        success: (Storefront.Product) -> Unit,
        failure: (Throwable) -> Unit
    ): QueryGraphCall = ShopifyHelper.observableCall(query, {
        val product = it.node as? Storefront.Product
        // A null node and a node of another type both end as NullDataException.
        if (product != null) success(product) else failure(AsyncException.NullDataException("No product with $description"))
    }, failure)
}
