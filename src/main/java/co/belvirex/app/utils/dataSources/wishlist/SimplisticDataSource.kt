/*
 * Connects the app's wishlist to the Simplistic wishlist service for the signed-in customer. Each
 * operation first resolves the customer id and returns null when there is no session. It then
 * builds a request signed with a stored CTK hash and sends it through a lazily created Retrofit
 * service. Adding an item checks the 250-item limit before the request and moves the added product
 * to the front of the returned list. Removal sends one call per variant and rebuilds the list
 * locally from the caller's wishlist. Failures are logged and rethrown as WishlistException
 * subtypes.
 */
package co.belvirex.app.utils.dataSources.wishlist

import co.belvirex.app.R
import co.belvirex.app.models.settings.integrations.Integration
import co.belvirex.app.models.wishlist.Wishlist
import co.belvirex.app.models.wishlist.WishlistRemoveRequestBody
import co.belvirex.app.models.wishlist.WishlistRequestBody
import co.belvirex.app.models.wishlist.WishlistResponse
import co.belvirex.app.utils.apiservices.SimplisticWishlistService
import co.belvirex.app.utils.enums.IntegrationsValues
import co.belvirex.app.utils.extensions.orZero
import co.belvirex.app.utils.helpers.HmacSHA256Helper
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import co.belvirex.app.utils.helpers.runService
import co.belvirex.app.utils.helpers.wishlistnetworkrequesthelper.WishlistNetworkRequestHelperInterface
import co.belvirex.app.utils.repositories.resourcerepository.ResourceRepository
import co.belvirex.app.utils.repositories.resourcerepository.ResourceRepositoryInterface
import co.belvirex.app.utils.repositories.shopifystore.ShopifyStoreRepository
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.sealeds.exceptions.AuthenticationException
import co.belvirex.app.utils.sealeds.exceptions.WishlistException
import co.belvirex.utilities.LogInterface
import co.belvirex.utilities.Logger

import com.shopify.buy3.Storefront

import retrofit2.Call

object SimplisticDataSource: WishlistInterface {
    override fun isEnabled(): Boolean {
        // A missing Simplistic integration counts as disabled.
        return simplisticIntegration?.enabled ?: false
    }

    override suspend fun fetchWishlist(): Wishlist? {
        val customerId = getCustomerId() ?: return null

        return try {
            // The callback-style Retrofit call is wrapped so its result can be awaited; only the
            // wishlist field of the response is returned.
            SuspendAsyncHelper.runAsSuspendAsync<WishlistResponse> { onSuccess, onError ->
                simplisticWishlistService?.getWishlist(customerId, getCtkHash(customerId))?.runService(onSuccess, onError)
            }?.wishlist
        } catch (e: Exception) {
            // The original exception is only logged, and callers receive the generic fetch
            // exception in its place.
            logger.logError(with(Logger) { this@SimplisticDataSource.TAG }, e.message, e)
            throw WishlistException.FetchSimplisticWishlistException()
        }
    }

    override suspend fun addItemToWishlist(variantRawId: String, product: Storefront.Product, wishlist: Wishlist?): Wishlist? {
        val customerId = getCustomerId() ?: return null

        // orZero makes a null wishlist count as 0 items. The limit is checked against the caller's
        // copy, not the server, so 249 items passes and 250 throws.
        if (wishlist?.items?.size.orZero() >= 250) {
            throw WishlistException.AddToWishlistException(
                resourceRepository.getString(
                    R.string.reach_max_favorites_error_message,
                    250
                )
            )
        }

        val productId = RawIdHelper.rawId(product)
        val productHandle = product.handle

        val requestBody =
            WishlistRequestBody(customerId, productId, variantRawId, productHandle, getCtkHash(customerId))
        // A network error or a missing service throws AddToWishlistException below.
        val newWishlist = try {
            // The helper gets the unexecuted call along with the variant id and decides how to run
            // it.
            simplisticWishlistService?.let { service ->
                wishlistNetworkRequestHelper.addVariantToWishlist(variantRawId, service.addVariant(requestBody))
            }
        } catch (e: Exception) {
            logger.logError(with(Logger) { this@SimplisticDataSource.TAG }, e.message, e)
            // Mapping errors to null sends every failure through the single throw below.
            null
        }
        if (newWishlist == null) {
            throw WishlistException.AddToWishlistException()
        } else {
            return fixWishlist(newWishlist, product)
        }
    }

    override suspend fun removeVariantsFromWishlist(
        variantsRawIds: List<String>,
        product: Storefront.Product,
        wishlist: Wishlist?
    ): Wishlist? {
        // Failures are collected rather than thrown at once, so one failing variant does not stop
        // the other removals.
        val removeExceptions = mutableListOf<Exception>()
        val customerId = getCustomerId() ?: return null

        // mapNotNull drops variants with no call; if the service is null, the list is empty and
        // the method throws NoVariantsToRemoveFromWishlistException.
        val removeFromWishlistCalls = getRemoveCallsByVariantId(variantsRawIds, customerId)

        if (removeFromWishlistCalls.isEmpty()) {
            throw WishlistException.NoVariantsToRemoveFromWishlistException
        }

        removeFromWishlistCalls.forEach { removeCall ->
            try {
                wishlistNetworkRequestHelper.removeVariantIdFromWishlist(
                    removeCall.first,
                    removeCall.second
                )
            } catch (e: Exception) {
                // A removal that is already pending is not treated as a failure.
                if (e !is WishlistException.WishlistUpdateAlreadyRequestedException) {
                    removeExceptions.add(e)
                }
            }
        }

        if (removeExceptions.isNotEmpty()) {
            throw WishlistException.RemoveFromWishlistException()
        } else {
            // The result is rebuilt from the caller's wishlist, not from a server response. Items
            // with variants [a, b, c] minus [b] give [a, c]; a null wishlist gives an empty list.
            return Wishlist(
                wishlist?.items?.toMutableList()?.apply {
                    removeAll { variantsRawIds.contains(it.variantId) }
                } ?: emptyList()
            )
        }
    }

    override val supportsMultipleWishlists: Boolean
        get() = false

    /**
     * Only a session exception maps to null; other errors from the repository propagate.
     */
    internal suspend fun getCustomerId(): String? {
        return try {
            UserRepository.getUserId()
        } catch (e: AuthenticationException.UserSessionException) {
            null
        }
    }

    private fun getRemoveCallsByVariantId(
        variantsRawIds: List<String>,
        customerId: String
    ): List<Pair<String, Call<WishlistResponse>>> {
        return variantsRawIds.mapNotNull { variantId ->
            createRemoveFromWishlistCall(customerId, variantId)?.let {
                variantId to it
            }
        }
    }

    /**
     * A null customerId or a missing service yields null, and that variant is then skipped.
     */
    private fun createRemoveFromWishlistCall(customerId: String?, variantRawId: String): Call<WishlistResponse>? {
        return customerId?.let {
            val requestBody = WishlistRemoveRequestBody(it, variantRawId, getCtkHash(it))
            simplisticWishlistService?.removeVariant(requestBody)
        }
    }

    // Moves the item of the given product to the top of the list
    private fun fixWishlist(wishlist: Wishlist, product: Storefront.Product): Wishlist {
        val itemToTopList = wishlist.items!!.toMutableList()
        // Matching uses the product id, so only the first item of that product is moved, whichever
        // variant was added.
        val item = itemToTopList.find { it.productId == RawIdHelper.rawId(product) }
        item?.let { foundItem ->
            itemToTopList.remove(foundItem)
            // For example, [A, B, C] with product C becomes [C, A, B].
            itemToTopList.add(0, foundItem)
        }
        // The passed wishlist is mutated in place and returned.
        wishlist.items = itemToTopList.toList()
        return wishlist
    }

    /**
     * The host is chosen on every read from the current store check.
     */
    internal val simplisticUrl: String
        get() = "https://${if (ShopifyStoreRepository.isFashionNovaProd()) "wishlist.storefront.example" else "tools.simplistic.com"}/apps_wishlist_api/"

    /**
     * The integration is looked up again on every access, not cached.
     */
    internal val simplisticIntegration: Integration? get() = IntegrationsValues.getIntegration(IntegrationsValues.SIMPLISTIC)

    // Stored hash is reused; a new one is created from the user id only when none is saved
    internal fun getCtkHash(userId: String): String {
        // Once a hash is saved, it is returned no matter which userId is passed.
        return PreferencesHelper.instance.ctkHash.let { hash ->
            if (hash.isNullOrBlank()) {
                val newHash = HmacSHA256Helper.encode("<SIMPLISTIC_CTK_KEY>", userId)
                PreferencesHelper.instance.ctkHash = newHash
                // If encoding gives null, an empty string is returned, and the blank stored value
                // makes the next call try again.
                newHash.orEmpty()
            } else hash
        }
    }

    val logger: LogInterface = Logger
    private val resourceRepository: ResourceRepositoryInterface = ResourceRepository
    /**
     * Created on first use; Kotlin's lazy also caches a null result, so a failed creation stays
     * null for the life of the object.
     */
    internal val simplisticWishlistService: SimplisticWishlistService? by lazy { createSimplisticWishlistService() }
    private val wishlistNetworkRequestHelper: WishlistNetworkRequestHelperInterface by lazy { createWishlistNetworkRequestHelper() }
}
