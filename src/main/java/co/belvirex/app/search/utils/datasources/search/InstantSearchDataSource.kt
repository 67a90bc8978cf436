/*
 * Searches products through an instant-search service configured in the app settings, for both
 * full and autocomplete queries. Both public search methods delegate to performSearch, which reads
 * the key, storeId and baseUrl from the enabled InstantSearchIntegration, then builds a Retrofit
 * call and starts it. Results and failures go to SearchSuccessHandler and SearchErrorHandler. The
 * singleton keeps one page counter shared by every search, so paging depends on the order of
 * calls.
 */
package co.belvirex.app.search.utils.datasources.search

import co.belvirex.app.models.instantSearch.InstantSearchResult
import co.belvirex.app.models.settings.integrations.search.InstantSearchIntegration
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.adapterPatterns.cancellableRequest.CancellableCallAdapter
import co.belvirex.app.utils.adapterPatterns.cancellableRequest.CancellableRequest
import co.belvirex.app.utils.apiservices.InstantSearchService
import co.belvirex.app.utils.extensions.orFalse
import co.belvirex.app.utils.helpers.RetrofitHelper
import co.belvirex.app.utils.helpers.runService
import co.belvirex.app.utils.sealeds.exceptions.FeatureException
import co.belvirex.app.utils.strategyPatterns.CancellableRequestStrategy

import com.google.gson.Gson
import com.shopify.buy3.Storefront

import retrofit2.Call

object InstantSearchDataSource : SearchDataSourceInterface {

    private val isAutoCompleteAvailable = true
    /**
     * A getter, so each read looks the integration up again from the current configuration; it is
     * null when there is no enabled integration or no storeId.
     */
    private val storeId get() = getInstantSearch()?.storeId
    /**
     * Page counter shared by full and autocomplete searches; performSearch sets it before the call
     * is built, because both call builders read it.
     */
    private var pageNum = 1

    /**
     * Requires an enabled integration with a non-null key, storeId and instantSearchFields.domain.
     */
    override fun isEnabled(): Boolean {
        return getInstantSearch()?.run {
            enabled && key != null && InstantSearchDataSource.storeId != null && instantSearchFields?.domain != null
        }.orFalse()
    }

    override fun isAutoCompleteAvailable() = isAutoCompleteAvailable

    /**
     * Parses the integrations from settings with a new Gson on each call and picks the first
     * enabled InstantSearchIntegration; null if the app, its settings or a match is absent.
     */
    private fun getInstantSearch(): InstantSearchIntegration? {
        return BelvirexConfiguration.app
            ?.settings
            ?.getIntegrations(Gson())
            ?.find { it is InstantSearchIntegration && it.enabled } as? InstantSearchIntegration
    }

    override fun searchProducts(
        searchTerm: String,
        displaySoldOut: Boolean,
        nextPage: Boolean,
        success: (List<Storefront.Product>, Boolean) -> Unit,
        error: ((Throwable) -> Unit)?
    ): CancellableRequest? {
        return performSearch(
            isFullSearch = true,
            searchTerm = searchTerm,
            nextPage = nextPage,
            success = success,
            error = error
        )
    }

    override fun searchProductsWithAutoComplete(
        searchTerm: String,
        nextPage: Boolean,
        success: (List<Storefront.Product>, Boolean) -> Unit,
        error: ((Throwable) -> Unit)?
    ): CancellableRequest? {
        return performSearch(
            isFullSearch = false,
            searchTerm = searchTerm,
            nextPage = nextPage,
            success = success,
            error = error
        )
    }

    private fun performSearch(
        isFullSearch: Boolean,
        searchTerm: String,
        nextPage: Boolean,
        success: ((List<Storefront.Product>, Boolean) -> Unit),
        error: ((Throwable) -> Unit)?
    ): CancellableRequest? {
        // The key, storeId and baseUrl are read again on each call.
        val uuid = getInstantSearch()?.key
        if (uuid == null) {
            // Each missing setting is reported through error, which may itself be null, and null
            // is returned without starting a request.
            error?.invoke(FeatureException.SearchFailedException("Failed to search products: uuid cannot be null"))
            return null
        }

        val storeId = storeId
        if (storeId == null) {
            error?.invoke(FeatureException.SearchFailedException("Failed to search products: storeId cannot be null"))
            return null
        }

        val baseUrl = getInstantSearch()?.baseUrl
        if (baseUrl == null) {
            error?.invoke(FeatureException.SearchFailedException("Failed to search products: base url cannot be null"))
            return null
        }

        // Example: calls with nextPage false, true, true request pages 1, 2 and 3; an early return
        // above leaves the counter unchanged.
        pageNum = if (nextPage) {
            pageNum + 1
        } else {
            1
        }

        // isFullSearch chooses the service endpoint; both builders take the same arguments plus
        // the current pageNum.
        val searchServiceCall = if (isFullSearch) {
            getFullSearchServiceCall(
                baseUrl = baseUrl,
                searchTerm = searchTerm,
                storeId = storeId,
                uuid = uuid
            )
        } else {
            getAutoCompleteSearchServiceCall(
                baseUrl = baseUrl,
                searchTerm = searchTerm,
                storeId = storeId,
                uuid = uuid
            )
        }

        // The strategy is created first so apply can pass it to SearchSuccessHandler as this; the
        // call starts inside apply, and the same object is returned to the caller.
        return CancellableRequestStrategy(
            adapter = CancellableCallAdapter(searchServiceCall)
        ).apply {
            searchServiceCall.runService(
                success = SearchSuccessHandler(
                    cancellableRequest = this,
                    success = success,
                    error = error
                ),
                failure = SearchErrorHandler(error)
            )
        }
    }

    private fun getAutoCompleteSearchServiceCall(
        baseUrl: String,
        searchTerm: String,
        storeId: String,
        uuid: String
    ): Call<InstantSearchResult> {
        // RetrofitHelper is asked for a client on every search, using the baseUrl just read from
        // settings.
        return RetrofitHelper.createClient(baseUrl = baseUrl)
            .create(InstantSearchService::class.java).searchProductsWithAutoComplete(
                searchQuery = searchTerm,
                storeId = storeId,
                uuid = uuid,
                pageNum = pageNum
            )
    }

    private fun getFullSearchServiceCall(
        baseUrl: String,
        searchTerm: String,
        storeId: String,
        uuid: String
    ): Call<InstantSearchResult> {
        return RetrofitHelper.createClient(baseUrl = baseUrl)
            .create(InstantSearchService::class.java).searchProducts(
                searchQuery = searchTerm,
                storeId = storeId,
                uuid = uuid,
                pageNum = pageNum
            )
    }
}
