/*
 * Declares how product data is fetched from the Shopify Storefront API, in two styles. The
 * callback methods hand back the QueryGraphCall so a caller can hold on to the request. The
 * suspend methods return the product or products directly. Products are found by collection with
 * cursor paging, by handle, by one id or by a list of ids, and some lookups can ask for extra
 * metafields.
 */
package co.belvirex.app.utils.dataSources.shopify.products

import co.belvirex.app.utils.pokos.Metafield
import com.shopify.buy3.GraphError
import com.shopify.buy3.QueryGraphCall
import com.shopify.buy3.Storefront
import com.shopify.graphql.support.ID

interface ProductsDataSourceInterface {

    /**
     * Success gets the whole QueryRoot rather than a product list, so the caller pulls the
     * products and paging data out of it itself.
     */
    fun getProductsForCollection(
        collectionId: ID,
        productLimit: Int = 50,
        cursor: String? = null,
        collectionTitle: String? = null,
        productCollectionSortKey: Storefront.ProductCollectionSortKeys? = null,
        isSortReversed: Boolean,
        tags: List<String>,
        success: (Storefront.QueryRoot) -> Unit,
        failure: (error: GraphError) -> Unit
    ): QueryGraphCall

    fun findProductByHandle(handle: String,
                            requiredMetafields: List<Metafield>? = null,
                            success: (Storefront.Product) -> Unit,
                            failure: (error: Throwable) -> Unit): QueryGraphCall

    /**
     * Failure is optional here, unlike the other callback lookups, so a caller may pass only the
     * success handler.
     */
    fun findProductById(productId: String,
                        requiredMetafields: List<Metafield>? = null,
                        success: (Storefront.Product) -> Unit,
                        failure: ((error: Throwable) -> Unit)? = null): QueryGraphCall

    fun findProductsById(productsIds: List<String>,
                         success: (List<Storefront.Product>) -> Unit,
                         failure: (error: GraphError) -> Unit): QueryGraphCall

    suspend fun findProductById(
        productId: String,
        requiredMetafields: List<Metafield>? = null
    ): Storefront.Product

    /**
     * Takes exactly one metafield rather than an optional list.
     */
    suspend fun findProductByIdWithMetafieldNotCached(productId: String, metafield: Metafield): Storefront.Product

    suspend fun findProductsById(
        productsIds: List<String>
    ): List<Storefront.Product>

    suspend fun getExtendedProduct(productId: String): Storefront.Product
}
