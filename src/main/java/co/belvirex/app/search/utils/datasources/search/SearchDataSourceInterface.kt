package co.belvirex.app.search.utils.datasources.search

import co.belvirex.app.utils.adapterPatterns.cancellableRequest.CancellableRequest
import com.shopify.buy3.Storefront

/**
 * Product search. `success` receives the page of products and whether more pages follow;
 * `nextPage` asks for the page after the last one, otherwise the search starts over.
 */
interface SearchDataSourceInterface {

    fun isEnabled(): Boolean

    fun isAutoCompleteAvailable(): Boolean

    fun searchProducts(
        searchTerm: String,
        displaySoldOut: Boolean,
        nextPage: Boolean,
        success: (List<Storefront.Product>, Boolean) -> Unit,
        error: ((Throwable) -> Unit)?
    ): CancellableRequest?

    fun searchProductsWithAutoComplete(
        searchTerm: String,
        nextPage: Boolean,
        success: (List<Storefront.Product>, Boolean) -> Unit,
        error: ((Throwable) -> Unit)?
    ): CancellableRequest?
}
