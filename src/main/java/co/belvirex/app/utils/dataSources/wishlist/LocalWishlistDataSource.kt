/*
 * Keeps a wishlist on the device in PreferencesHelper's stored localWishlist, capped at 250 items.
 * Every read goes through getWishlist, which trims an oversized stored list and saves the trimmed
 * one. Every change reads the items, edits a mutable copy and stores it through updateWishlist.
 * The source counts as enabled when either local wishlist integration is on, with the v2 entry
 * looked up first.
 */
package co.belvirex.app.utils.dataSources.wishlist

import co.belvirex.app.R
import co.belvirex.app.models.settings.integrations.Integration
import co.belvirex.app.models.wishlist.WishItem
import co.belvirex.app.models.wishlist.Wishlist
import co.belvirex.app.utils.enums.IntegrationsValues
import co.belvirex.app.utils.extensions.addAsFirst
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.repositories.resourcerepository.ResourceRepository
import co.belvirex.app.utils.repositories.resourcerepository.ResourceRepositoryInterface
import co.belvirex.app.utils.sealeds.exceptions.WishlistException
import co.belvirex.utilities.LogInterface
import co.belvirex.utilities.Logger
import com.shopify.buy3.Storefront

object LocalWishlistDataSource : WishlistInterface {
    
    private val logger: LogInterface = Logger
    private val resourceRepository: ResourceRepositoryInterface = ResourceRepository

    override fun isEnabled(): Boolean {
        return getLocalWishlistIntegration()?.enabled == true
    }

    override val supportsMultipleWishlists: Boolean
        get() = true

    private fun getLocalWishlistIntegration(): Integration? {
        return getIntegration()
    }

    override suspend fun fetchWishlist(): Wishlist {
        return getWishlist()
    }

    /**
     * New items go to the front, so the list runs newest first. With 249 items stored the add
     * succeeds and makes 250. With 250 stored it throws AddToWishlistException with a localized
     * message, logs it, and saves nothing. The item is added without checking whether that variant
     * is already listed.
     */
    override suspend fun addItemToWishlist(variantRawId: String, product: Storefront.Product, wishlist: Wishlist?): Wishlist {
        val items = getItems().toMutableList()
        val item = WishItem(
            productHandle = product.handle,
            productId = RawIdHelper.rawId(product),
            variantId = variantRawId
        )

        // The local wishlist holds at most 250 items
        if (items.size < 250) {
            items.addAsFirst(item)
            return updateWishlist(items)
        } else {
            throw WishlistException.AddToWishlistException(
                resourceRepository.getString(R.string.reach_max_favorites_error_message, 250)
            ).also {
                logger.logError(with(Logger) { this@LocalWishlistDataSource.TAG }, it.localizedMessage, it)
            }
        }
    }

    override suspend fun removeVariantsFromWishlist(
        variantsRawIds: List<String>,
        product: Storefront.Product,
        wishlist: Wishlist?
    ): Wishlist {
        val items = getItems().toMutableList()
        // removeAll drops every entry with a matching variantId, so repeated entries of a variant
        // all go. Ids that are not in the list change nothing, and the list is still saved.
        for (variantId in variantsRawIds) {
            items.removeAll { it.variantId == variantId }
        }
        return updateWishlist(items)
    }

    // Local wishlist specific functions
    // --------------------------------------------------------------------------------------------

    fun getItems(): List<WishItem> {
        return getWishlist().items
    }

    fun clearWishlist() {
        // Replaces the stored wishlist with a newly built empty one instead of going through
        // updateWishlist.
        PreferencesHelper.instance.localWishlist = Wishlist(emptyList())
    }

    // Private functions
    // --------------------------------------------------------------------------------------------

    private fun getIntegration(): Integration? {
        return IntegrationsValues.getIntegrationIfEnabled(IntegrationsValues.LOCAL_WISHLIST_V2)
            ?: IntegrationsValues.getIntegrationIfEnabled(IntegrationsValues.LOCAL_WISHLIST)
    }

    /**
     * Example: a stored list of 300 items is cut to its first 250, that is saved, and the re-read
     * stored wishlist is returned. A list of 250 or fewer is returned untouched.
     */
    private fun getWishlist(): Wishlist {
        return PreferencesHelper.instance
            .localWishlist
            .let { wishlist ->
                if (wishlist.items.size > 250) {
                    adjustWishlistToMaxSizeAllowed(wishlist)
                } else {
                    wishlist
                }
            }
    }

    /**
     * The value updateWishlist returns is dropped, and localWishlist is read again after saving,
     * so the caller gets the value read back from preferences.
     */
    private fun adjustWishlistToMaxSizeAllowed(wishlist: Wishlist): Wishlist {
        return wishlist.items
            .take(250)
            .let(::updateWishlist)
            .let {
                PreferencesHelper.instance
                    .localWishlist
            }
    }

    /**
     * Reading the stored wishlist, replacing only its items and assigning it back keeps the rest
     * of that stored object as it was.
     */
    private fun updateWishlist(items: List<WishItem>): Wishlist {
        val wishlist = PreferencesHelper.instance
            .localWishlist
            .apply { this.items = items }

        PreferencesHelper.instance
            .localWishlist = wishlist

        return wishlist
    }
}
