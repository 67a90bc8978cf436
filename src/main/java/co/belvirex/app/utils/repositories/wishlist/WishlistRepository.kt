/*
 * Serves a single wishlist from whichever backing source is enabled, holding it in memory and
 * turning its items into pages of Shopify products. The data source is picked on first use and
 * kept until logout or resetDataSource. The held wishlist is set by each fetch and replaced by the
 * result of each add or remove. cachedWishlistVariantsRawIds tracks variant ids in the list: a
 * refresh rebuilds it, an add appends to it, and a remove takes ids out and puts them back if the
 * call fails.
 */
package co.belvirex.app.utils.repositories.wishlist

import co.belvirex.app.models.wishlist.WishItem
import co.belvirex.app.models.wishlist.Wishlist
import co.belvirex.app.utils.dataSources.shopify.products.ShopifyProductsDataSource
import co.belvirex.app.utils.dataSources.swym.SwymListDataSource
import co.belvirex.app.utils.dataSources.wishlist.LocalWishlistDataSource
import co.belvirex.app.utils.dataSources.wishlist.SimplisticDataSource
import co.belvirex.app.utils.dataSources.wishlist.WishlistInterface
import co.belvirex.app.utils.extensions.shopify.variantsRawIds
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.pokos.ProductWithVariantId
import co.belvirex.app.utils.sealeds.exceptions.WishlistException
import co.belvirex.utilities.LogInterface
import co.belvirex.utilities.Logger

import com.shopify.buy3.Storefront

import kotlin.math.ceil

internal object WishlistRepository : WishlistRepositoryInterface {

    private const val pageSize = 8

    private var dataSource: WishlistInterface? = null
    private var wishlist: Wishlist? = null

    override var cachedWishlistVariantsRawIds: MutableList<String> = mutableListOf()

    private val isSimplisticEnabled get() = SimplisticDataSource.isEnabled()
    private val isSwymEnabled: Boolean get() = SwymListDataSource.isEnabled
    private val isLocalWishlistEnabled: Boolean get() = LocalWishlistDataSource.isEnabled()

    private var logger: LogInterface = Logger

    override fun isWishlistEnabled(): Boolean {
        // The wishlist is enabled if any of the data sources is enabled
        return isSimplisticEnabled || isLocalWishlistEnabled || isSwymEnabled
    }

    override suspend fun getWishlistItems(page: Int): Pair<List<ProductWithVariantId>?, Boolean> {
        // The page count comes from the wishlist already held, not a fresh fetch. Only a page
        // above that count returns early with true; every other page reports false.
        val isLastPage = page > getTotalOfProductsPages()
        if (isLastPage) return Pair(emptyList(), true)

        try {
            val wishlistResult = wishlist ?: getWishlist()
            val pageItems = wishlistResult.getPageWishItems(page)
            // Products are fetched in one batch and then matched back to each wish item by
            // converted product id, so the result keeps wishlist order. Items whose product is not
            // returned are dropped.
            val productIds = pageItems.map { RawIdHelper.toProductId(it.productId) }
            val products = ShopifyProductsDataSource.findProductsById(productIds)

            val productsWithVariantIds: MutableList<ProductWithVariantId> =
                mutableListOf()
            pageItems.forEach { wishItem ->
                products.firstOrNull { it.id.toString() == RawIdHelper.toProductId(wishItem.productId) }?.let {
                    productsWithVariantIds.add(ProductWithVariantId(it, wishItem.variantId))
                }
            }

            return Pair(productsWithVariantIds, isLastPage)
        } catch (e: Exception) {
            // Any failure is logged and turns into a null list, so callers can tell a failure from
            // an empty page.
            logger.logError(with(Logger) { this@WishlistRepository.TAG }, e.localizedMessage, e)
        }

        return Pair(null, isLastPage)
    }

    /**
     * Pages start at zero: with 10 items, page 1 starts at index 8, the end of 16 is clamped to
     * 10, and subList(8, 10) gives 2 items. A null wishlist, null items or a start past the end
     * all give an empty list.
     */
    private fun Wishlist?.getPageWishItems(page: Int): List<WishItem> {
        return (this?.items?.let { items ->
            val startIndex = page * pageSize
            val lastItemIndex = items.size - 1
            if (startIndex > lastItemIndex) {
                return@let emptyList()
            }
            val endIndex = startIndex + pageSize
            return@let items.subList(startIndex, if (endIndex > lastItemIndex) lastItemIndex + 1 else endIndex)
        } ?: emptyList())
    }

    private fun getTotalOfProductsPages(): Int {
        // Counts the wish items that getPageWishItems pages: with 17 items, ceil(17 / 8.0) = 3.
        return ceil(wishlist?.items.orEmpty().size / pageSize.toFloat()).toInt()
    }

    override suspend fun checkInList(productId: String): Boolean {
        val wishlist = wishlist ?: getWishlist()
        // Compares the given id directly with each stored productId, with no RawIdHelper
        // conversion.
        return wishlist?.items?.firstOrNull { it.productId == productId } != null
    }

    override suspend fun addItemToWishlist(variantRawId: String, product: Storefront.Product): Wishlist? {
        try {
            val updatedWishlist = getDataSource()?.addItemToWishlist(variantRawId, product, wishlist)

            // The variant id is cached only after the data source call returns without throwing.
            cachedWishlistVariantsRawIds.add(variantRawId)

            wishlist = updatedWishlist
            return updatedWishlist
        } catch (e: Exception) {
            logger.logError(with(Logger) { this@WishlistRepository.TAG }, e.localizedMessage, e)
            // The original exception is only logged; callers always get AddToWishlistException
            // instead.
            throw WishlistException.AddToWishlistException()
        }
    }

    override suspend fun removeProductFromWishlist(product: Storefront.Product): Wishlist? {
        // We want to be sure we only remove the IDs in the cached list
        val variantIdsToRemove = product.variantsRawIds(RawIdHelper).filter { cachedWishlistVariantsRawIds.contains(it) }

        // Returns null without calling the data source when none of the product's variants are
        // cached.
        if (variantIdsToRemove.isEmpty()) {
            return null
        }

        // The ids leave the cache before the remote call, and the catch block puts them back if it
        // fails.
        cachedWishlistVariantsRawIds.removeAll(variantIdsToRemove)

        try {
            val updatedWishlist = getDataSource()?.removeVariantsFromWishlist(variantIdsToRemove, product, wishlist)

            // A missing updated wishlist is treated as a failed removal
            if (updatedWishlist == null) {
                throw WishlistException.RemoveFromWishlistException()
            }

            wishlist = updatedWishlist
            return updatedWishlist
        } catch (e: Exception) {
            // Restore the cached IDs after a failed removal
            cachedWishlistVariantsRawIds.addAll(variantIdsToRemove)
            throw WishlistException.RemoveFromWishlistException()
        }
    }

    override suspend fun refreshCachedWishlistVariantsIds() {
        val wishlist = getWishlist()
        // Replaces the list object itself, so references to the old list will not see later
        // changes.
        cachedWishlistVariantsRawIds = wishlist?.items.orEmpty().map { it.variantId }.toMutableList()
    }

    /**
     * Reports false when no data source is enabled.
     */
    override fun supportsMultipleWishlists(): Boolean = getDataSource()?.supportsMultipleWishlists == true

    override fun onLogout() {
        wishlist = null
        // reset cached list
        cachedWishlistVariantsRawIds = mutableListOf()
        // Reset Data Source
        dataSource = null
    }

    override fun resetDataSource() {
        // Picks the source from the integrations enabled now.
        dataSource = chooseDataSource()
    }

    private fun chooseDataSource(): WishlistInterface? {
        return when {
            /** The first enabled data source in this order of priority is used. */
            isSimplisticEnabled -> SimplisticDataSource
            // Swym gets a new instance each time a source is chosen, while the other two are
            // shared objects.
            isSwymEnabled -> SwymListDataSource()
            isLocalWishlistEnabled -> LocalWishlistDataSource
            else -> null
        }
    }

    private suspend fun getWishlist(): Wishlist? {
        // The fetched result, even null, overwrites the held wishlist.
        return getDataSource()?.fetchWishlist().also {
            wishlist = it
        }
    }

    private fun getDataSource(): WishlistInterface? {
        // A null choice is not remembered, so the choice is made again on every call until some
        // source is enabled.
        if (dataSource == null) {
            dataSource = chooseDataSource()
        }
        return dataSource
    }
}
