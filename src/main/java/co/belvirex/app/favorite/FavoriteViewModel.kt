/*
 * Drives a paged wishlist screen: fetchWishlist asks the wishlist repository for one page at a
 * time, appends the mapped items to favoriteItemsLiveData and posts progress and empty-view flags.
 * The paging state in currentPage, didLoadAllProducts and isLoadingPage is shared by the load
 * started in init, the scroll-triggered loads from onBottomReached, and
 * refreshUIFromWishlistCache. That refresh resets paging when the repository's cached variant ids
 * no longer match the shown ones. Item and share clicks are forwarded as single events.
 */
package co.belvirex.app.favorite

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.belvirex.app.favorite.utils.sealeds.FavoriteItem
import co.belvirex.app.utils.dataSources.wishlist.SimplisticDataSource
import co.belvirex.app.utils.dataSources.wishlist.WishlistInterface
import co.belvirex.app.utils.extensions.addAsFirst
import co.belvirex.app.utils.helpers.SingleLiveEvent
import co.belvirex.app.utils.listeners.FavoriteListener
import co.belvirex.app.utils.listeners.ScrollBottomListener
import co.belvirex.app.utils.pokos.ProductWithVariantId
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.repositories.user.UserRepositoryInterface
import co.belvirex.app.utils.repositories.wishlist.WishlistRepository
import co.belvirex.app.utils.repositories.wishlist.WishlistRepositoryInterface
import co.belvirex.utilities.LogInterface
import co.belvirex.utilities.Logger
import kotlinx.coroutines.launch

class FavoriteViewModel(
    private val wishlistRepository: WishlistRepositoryInterface = WishlistRepository,
    private var userRepository: UserRepositoryInterface = UserRepository,
    private val simplisticDataSource: WishlistInterface = SimplisticDataSource,
    private var logger: LogInterface = Logger
) : ViewModel(), FavoriteListener, ScrollBottomListener {

    // Private properties
    private var currentPage = 0
    /**
     * Taken from the repository's second return value; once true, neither fetchWishlist nor
     * onBottomReached asks for more pages until a refresh resets it.
     */
    private var didLoadAllProducts = false
    /**
     * Blocks overlapping requests; showLoading sets it before the coroutine starts and hideLoading
     * clears it on both the success and the exception path.
     */
    private var isLoadingPage = false

    // Public properties
    val favoriteItemsLiveData = MutableLiveData<List<FavoriteItem>>()
    val showEmptyView = MutableLiveData<Boolean>()
    val progressLiveData = MutableLiveData<Boolean>()
    val shareClickSingleEvent = SingleLiveEvent<String>()
    val itemClickSingleEvent = SingleLiveEvent<ProductWithVariantId>()


    init {
        fetchWishlist()
    }

    /**
     * Runs only when the shown variant ids differ from the cache, then restarts paging from page 0
     * with an emptied list.
     */
    fun refreshUIFromWishlistCache() {
        if (favoritesHaveChanged()) {
            currentPage = 0
            didLoadAllProducts = false
            favoriteItemsLiveData.postValue(listOf())
            fetchWishlist()
        }
    }

    private fun fetchWishlist() {
        if (didLoadAllProducts || isLoadingPage) {
            return
        }

        if (!wishlistRepository.isWishlistEnabled()) {
            showEmptyView()
            return
        }

        showLoading()
        viewModelScope.launch {
            try {
                // Getting returned products and map them into items
                val (products, didLoadAll) = wishlistRepository.getWishlistItems(currentPage)
                didLoadAllProducts = didLoadAll

                // A null or empty first page shows the empty view; an empty but non-null later
                // page falls to the last branch and appends nothing.
                if (products.isNullOrEmpty() && currentPage == 0) {
                    showEmptyView()
                    favoriteItemsLiveData.postValue(listOf())
                } else if (products == null) {
                    // A failed later page keeps the shown items and is asked for again on the next
                    // scroll.
                    currentPage -= 1
                } else {
                    hideEmptyView()
                    favoriteItemsLiveData.postValue(buildFavoriteItems(products))
                }
                hideLoading()
            } catch (e: Exception) {
                logger.logError(
                    with(Logger) { this@FavoriteViewModel.TAG },
                    e.localizedMessage,
                    e
                )
                // Clearing the loading flag and stepping back a later page on failure lets a later
                // scroll or refresh try it again.
                if (currentPage > 0) currentPage -= 1
                hideLoading()
                showEmptyView()
            }
        }
    }

    /**
     * Returns the previously shown items followed by the new page. The Share entry is put first
     * only while nothing is shown yet, so it stays once at the top: shown [Share, A, B] plus page
     * [C] gives [Share, A, B, C].
     */
    private fun buildFavoriteItems(products: List<ProductWithVariantId>): List<FavoriteItem> {
        // Getting returned products and map them into items
        val list = mutableListOf<FavoriteItem>()
        list.addAll(products.map { FavoriteItem.Item(product = it) })

        // Starting verification to should to display share item
        if (
            simplisticDataSource.isEnabled() &&
            (favoriteItemsLiveData.value.isNullOrEmpty())
        ) {
            list.addAsFirst(FavoriteItem.Share)
        }

        // We should display old list + new list
        return (favoriteItemsLiveData.value ?: listOf()) + list
    }

    private fun showLoading() {
        isLoadingPage = true
        progressLiveData.postValue(true)
    }

    private fun hideLoading() {
        isLoadingPage = false
        progressLiveData.postValue(false)
    }

    private fun showEmptyView() {
        showEmptyView.postValue(true)
    }

    private fun hideEmptyView() {
        showEmptyView.postValue(false)
    }

    private fun favoritesHaveChanged(): Boolean {
        // The Share entry is filtered out, so only product variant ids take part in the comparison
        // with the repository cache.
        val currentVariantIds = (favoriteItemsLiveData.value ?: listOf())
            .filterIsInstance(FavoriteItem.Item::class.java)
            .map {
                it.product.variantId
            }

        val cachedVariantIds = wishlistRepository.cachedWishlistVariantsRawIds

        return cachedVariantIds != currentVariantIds
    }

    // LISTENERS

    override fun onItemClick(product: ProductWithVariantId) {
        itemClickSingleEvent.postValue(product)
    }

    override fun onShareClick() {
        // The user id arrives through a callback and is posted as the share event.
        userRepository.getUserId({
            shareClickSingleEvent.postValue(it)
        })
    }

    override fun onBottomReached() {
        // The page counter moves forward before the fetch; both failure paths in fetchWishlist
        // step it back, so the next scroll asks for the same page again.
        if (!didLoadAllProducts && !isLoadingPage) {
            currentPage += 1
            viewModelScope.launch {
                fetchWishlist()
            }
        }
    }
}
