/*
 * Keeps the dashboard's block state and turns product taps into a fetched Storefront product to
 * display. init saves the block name and, the first time only, maps the blocks and hands them to
 * the mapper's sync together with the LiveData it should fill. Both click handlers pass an id to
 * fetchAndShowProduct, which shows loading around the lookup and posts the product as an event.
 * onCleared cancels the mapper's pending requests.
 */
package co.belvirex.app.main.dashboard

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import co.belvirex.app.main.utils.helpers.DashboardBlocksViewMapper
import co.belvirex.app.main.utils.pokos.DashboardBlocksState
import co.belvirex.app.models.foursixty.FourSixtyProduct
import co.belvirex.app.models.settings.SettingsBlock
import co.belvirex.app.modules.base.BaseViewModel
import co.belvirex.app.utils.analytics.AnalyticsHelper
import co.belvirex.app.utils.analytics.AnalyticsInterface
import co.belvirex.app.utils.dataSources.shopify.products.ShopifyProductsDataSource
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.helpers.RawIdHelperInterface
import co.belvirex.app.utils.helpers.SingleLiveEvent
import com.shopify.buy3.Storefront
import kotlinx.coroutines.launch

class DashboardTabViewModel(
    private val rawIdHelper: RawIdHelperInterface = RawIdHelper,
    private val dashboardBlocksViewMapper: DashboardBlocksViewMapper = DashboardBlocksViewMapper(),
    private val analyticsHelper: AnalyticsInterface = AnalyticsHelper.newInstance()
) : BaseViewModel() {
    private var multiBlockName: String? = null

    var blocksStateLiveData: MutableLiveData<DashboardBlocksState> = MutableLiveData()
    val showProductLiveEvent = SingleLiveEvent<Storefront.Product>()

    override fun onCleared() {
        super.onCleared()
        // Cancels the mapper's async work once this ViewModel is discarded.
        dashboardBlocksViewMapper.cancelAsyncRequests()
    }

    fun init(multiBlockName: String?) {
        this.multiBlockName = multiBlockName
        // Sync starts only while no state exists, so a later init call does not restart it, though
        // it still overwrites multiBlockName.
        if (blocksStateLiveData.value == null) {
            viewModelScope.launch {
                dashboardBlocksViewMapper.beginSync(
                    dashboardBlocksViewMapper.map(multiBlockName).toMutableList(),
                    blocksStateLiveData
                )
            }
        }
    }

    fun onProductClicked(product: FourSixtyProduct) {
        // A product with a null remoteId is ignored: no loading is shown and nothing is fetched.
        product.remoteId?.let {
            fetchAndShowProduct(it)
        }
    }

    fun onBlockWithProductClicked(block: SettingsBlock) {
        // Only the first product id is used, and a block with no ids does nothing.
        block.productIds.firstOrNull()?.let {
            // Analytics runs only on success, just before the product event is posted.
            fetchAndShowProduct(it, successCallback = { product ->
                analyticsHelper.logProductViewed(product, null)
            })
        }
    }

    /**
     * Both callbacks call hideLoading, so the loading state is cleared whether the lookup succeeds
     * or fails.
     */
    private fun fetchAndShowProduct(productId: String, successCallback: ((Storefront.Product) -> Unit)? = null) {
        showLoading()
        // The raw id goes through rawIdHelper.toProductId before the lookup.
        ShopifyProductsDataSource.findProductById(rawIdHelper.toProductId(productId),
            success = { product ->
                hideLoading()
                successCallback?.invoke(product)
                showProductLiveEvent.postValue(product)
            },
            failure = {
                hideLoading()
            })
    }
}
