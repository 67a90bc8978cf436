package co.belvirex.app.search.utils.datasources.search

import co.belvirex.app.models.instantSearch.InstantSearchResult
import co.belvirex.app.utils.dataSources.shopify.products.ProductsDataSourceInterface
import co.belvirex.app.utils.dataSources.shopify.products.ShopifyProductsDataSource
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.strategyPatterns.CancellableRequestStrategy
import com.shopify.buy3.Storefront

/**
 * Turns an InstantSearch answer into the Shopify products it names (in the answer's order) and
 * whether more pages follow. Nothing is reported once the request has been cancelled.
 */
class SearchSuccessHandler(
    private val cancellableRequest: CancellableRequestStrategy,
    private val success: (List<Storefront.Product>, Boolean) -> Unit,
    private val error: ((Throwable) -> Unit)?,
    private val productsDataSource: ProductsDataSourceInterface = ShopifyProductsDataSource,
) : (InstantSearchResult) -> Unit {

    override fun invoke(result: InstantSearchResult) {
        if (cancellableRequest.isCancelled) return
        val hasMore = result.hasMore
        val productIds = result.items.mapNotNull { it.id }.map { RawIdHelper.toProductId(it) }.distinct()
        if (productIds.isEmpty()) {
            success(emptyList(), hasMore)
            return
        }
        productsDataSource.findProductsById(productIds, success = { products ->
            if (!cancellableRequest.isCancelled) {
                // In the order of the search result.
                success(productIds.mapNotNull { id -> products.firstOrNull { RawIdHelper.toProductId(it.id.toString()) == id } }, hasMore)
            }
        }, failure = { graphError ->
            if (!cancellableRequest.isCancelled) error?.invoke(graphError)
        })
    }
}
