/*
 * Holds state that outside helpers read and write directly: the LiveData fields and the loading
 * counter are public and mutable, and the view model starts no loading of its own. Its
 * collaborators default to the app's shared objects but can be replaced through the constructor.
 */
package co.belvirex.app.productdetails.modules.details

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.belvirex.app.models.wishlist.Wishlist
import co.belvirex.app.utils.analytics.AnalyticsHelper
import co.belvirex.app.utils.analytics.AnalyticsInterface
import co.belvirex.app.utils.dataSources.shopify.products.ProductsDataSourceInterface
import co.belvirex.app.utils.dataSources.shopify.products.ShopifyProductsDataSource
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.helpers.RawIdHelperInterface
import co.belvirex.app.utils.helpers.SingleLiveEvent
import co.belvirex.app.utils.repositories.wishlist.WishlistRepository
import co.belvirex.app.utils.repositories.wishlist.WishlistRepositoryInterface
import co.belvirex.utilities.LogInterface
import co.belvirex.utilities.Logger
import com.shopify.buy3.Storefront

/**
 * The state of the product details screen that the wishlist and related-products helpers
 * (addSelectedVariantToWishlist, RelatedProductsIdsHandler) work on.
 */
class LegacyProductDetailsViewModel(
    val wishlistRepository: WishlistRepositoryInterface = WishlistRepository,
    val rawIdHelper: RawIdHelperInterface = RawIdHelper,
    val analyticsHelper: AnalyticsInterface = AnalyticsHelper.newInstance(),
    val productsDataSource: ProductsDataSourceInterface = ShopifyProductsDataSource,
    val logger: LogInterface = Logger
) : ViewModel() {

    /**
     * Typed as nullable, so observers must handle a missing wishlist.
     */
    val wishlistLiveData = MutableLiveData<Wishlist?>()
    val relatedProductsLiveData = MutableLiveData<List<Storefront.Product>>()
    /**
     * Filled through sendUpdateWishlistErrorEvent, whose postValue lets a background thread report
     * the failure.
     */
    val updateWishlistErrorLiveEvent = SingleLiveEvent<Exception>()

    /** Requests still loading; each finished request decrements it once. */
    var loadingCount = 0

    fun sendUpdateWishlistErrorEvent(error: Exception) {
        updateWishlistErrorLiveEvent.postValue(error)
    }
}
