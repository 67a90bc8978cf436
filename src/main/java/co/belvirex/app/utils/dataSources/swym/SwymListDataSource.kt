/*
 * Keeps the app's wishlist in a Swym list. Before each fetch, add or remove, it gets a
 * registration id and a session id from a Parse endpoint, loads the user's Swym lists, and picks
 * or creates the list it works on. A fetch first pushes any locally stored wishlist items to Swym
 * in batches and clears local storage, then reads the list's items back. Adds and removes send a
 * JSON array of items built from the product's raw id, the variant ids and the product's online
 * store URL. The ids are cached in instance fields that every call shares, and partner id and
 * endpoint come from the enabled Swym integration in the app settings.
 */
package co.belvirex.app.utils.dataSources.swym

import co.belvirex.app.R
import co.belvirex.app.models.swym.SwymIntegration
import co.belvirex.app.models.swym.SwymIntegrationRequest
import co.belvirex.app.models.swym.SwymIntegrationResponse
import co.belvirex.app.models.swym.SwymList
import co.belvirex.app.models.swym.SwymListItemRequest
import co.belvirex.app.models.swym.toJsonArray
import co.belvirex.app.models.wishlist.Wishlist
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.apiservices.SwymListService
import co.belvirex.app.utils.dataSources.parse.ConfigDataSource
import co.belvirex.app.utils.dataSources.shopify.products.ShopifyProductsDataSource
import co.belvirex.app.utils.dataSources.wishlist.LocalWishlistDataSource
import co.belvirex.app.utils.dataSources.wishlist.WishlistInterface
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.helpers.RawIdHelperInterface
import co.belvirex.app.utils.helpers.RetrofitHelper
import co.belvirex.app.utils.helpers.suspendingSafeLet
import co.belvirex.app.utils.repositories.appswitch.AppSwitchRepository
import co.belvirex.app.utils.repositories.appswitch.AppSwitchRepositoryInterface
import co.belvirex.app.utils.repositories.resourcerepository.ResourceRepository
import co.belvirex.app.utils.repositories.resourcerepository.ResourceRepositoryInterface
import co.belvirex.app.utils.repositories.tapcartuser.BelvirexUserRepository
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.sealeds.exceptions.WishlistException
import co.belvirex.app.utils.services.SwymRegIdService
import co.belvirex.utilities.LogInterface
import co.belvirex.utilities.Logger
import co.belvirex.utilities.Logger.TAG
import com.google.gson.Gson
import com.shopify.buy3.Storefront

/**
 * Every collaborator has a default, so the no-argument constructor uses the shared singletons, and
 * any of them can be replaced by passing another implementation.
 */
class SwymListDataSource(
    private val retrofitHelper: RetrofitHelper = RetrofitHelper,
    private val userRepository: UserRepository = UserRepository,
    private val belvirexUserRepository: BelvirexUserRepository = BelvirexUserRepository,
    private val appSwitchRepository: AppSwitchRepositoryInterface = AppSwitchRepository,
    private val rawIdHelper: RawIdHelperInterface = RawIdHelper,
    private val localWishlistDataSource: LocalWishlistDataSource = LocalWishlistDataSource,
    private val shopifyProductsDataSource: ShopifyProductsDataSource = ShopifyProductsDataSource,
    private val logger: LogInterface = Logger,
    private val resourceRepository: ResourceRepositoryInterface = ResourceRepository
) : WishlistInterface {

    /**
     * Built on first use, reading baseSwymUrl at that moment, and kept for the life of this
     * instance, so a later change to merchantEndpoint does not reach this client.
     */
    private val swymListService: SwymListService by lazy {
        retrofitHelper.createClient(
            baseSwymUrl,
            null,
            "X-Authorization"
        ).create(SwymListService::class.java)
    }

    /**
     * Cached between calls: regId and sessionId are reused until either of them or
     * swymIntegrationResponse is null.
     */
    private var regId: String? = null
    private var sessionId: String? = null
    /**
     * Set once by getSwymListsAndIds and never cleared in this class, so later calls keep using
     * the first list chosen.
     */
    private var wishlistId: String? = null
    /**
     * Overwritten by every call to getSwymListsAndIds.
     */
    private var swymLists: List<SwymList>? = null
    private var swymIntegrationResponse: SwymIntegrationResponse? = null

    override val supportsMultipleWishlists: Boolean
        get() = true

    /**
     * Delegates to the companion property, which re-reads the app configuration on every call.
     */
    override fun isEnabled(): Boolean = isEnabled

    override suspend fun fetchWishlist(): Wishlist? {
        return try {
            getRegAndSessionIds()
            getSwymListsAndIds()

            // Local items are merged into Swym before the read, so the returned wishlist already
            // contains them.
            suspendingSafeLet(partnerId, regId, sessionId, wishlistId) { partnerId, regId, sessionId, wishlistId ->
                updateSwymWithLocalItems(partnerId, regId, sessionId, wishlistId)
                getItemsForWishlist(partnerId, regId, sessionId, wishlistId)
            }
        } catch (exception: Exception) {
            logger.logError(TAG, exception.localizedMessage, exception)
            // Every failure, including the WishlistExceptions thrown by the helpers, is logged and
            // rethrown as one FetchSwymWishlistException.
            throw WishlistException.FetchSwymWishlistException()
        }
    }

    override suspend fun addItemToWishlist(
        variantRawId: String,
        product: Storefront.Product,
        wishlist: Wishlist?
    ): Wishlist? {
        return try {
            val url = product.onlineStoreUrl
            // A null or empty URL throws here; the catch below logs again and throws a fresh
            // AddToWishlistException.
            if (url.isNullOrEmpty()) {
                logger.logError(TAG, "Product Url is $url")
                throw WishlistException.AddToWishlistException()
            }

            getRegAndSessionIds()
            getSwymListsAndIds()

            // Product and variant raw ids are parsed as Long; a non-numeric id throws
            // NumberFormatException, which the catch turns into AddToWishlistException.
            val swymItems = listOf(
                SwymListItemRequest(
                    rawIdHelper.rawId(product).toLong(),
                    variantRawId.toLong(),
                    productUrl = url
                )
            )

            val swymItemsJson = swymItems.toJsonArray()

            suspendingSafeLet(partnerId, regId, sessionId, wishlistId) { partnerId, regId, sessionId, wishlistId ->
                swymListService.addSwymVariant(partnerId, regId, sessionId, wishlistId, swymItemsJson)
                // The list is re-read from Swym after the add and then reversed, so this result is
                // in the opposite order to what fetchWishlist returns.
                val items = getItemsForWishlist(partnerId, regId, sessionId, wishlistId).items.reversed()
                Wishlist(items)
            }
        } catch (exception: Exception) {
            logger.logError(TAG, exception.localizedMessage, exception)
            throw WishlistException.AddToWishlistException()
        }
    }

    override suspend fun removeVariantsFromWishlist(
        variantsRawIds: List<String>,
        product: Storefront.Product,
        wishlist: Wishlist?
    ): Wishlist {
        // Only this first block talks to Swym; its failures become RemoveFromWishlistException
        // before any local result is built.
        try {
            val url = product.onlineStoreUrl

            if (url.isNullOrEmpty()) {
                logger.logError(TAG, "Product Url is $url")
                throw WishlistException.RemoveFromWishlistException()
            }

            // Every removed variant is sent with the same product id.
            val productId = rawIdHelper.rawId(product).toLong()

            val swymItems = variantsRawIds.map { variantId ->
                SwymListItemRequest(
                    productId = productId,
                    variationId = variantId.toLong(),
                    productUrl = product.onlineStoreUrl ?: ""
                )
            }

            val swymItemsJson = swymItems.toJsonArray()

            // Ids are resolved only after the JSON is built, so a malformed variant id fails
            // before any network call.
            getRegAndSessionIds()
            getSwymListsAndIds()

            suspendingSafeLet(partnerId, regId, sessionId, wishlistId) { partnerId, regId, sessionId, wishlistId ->
                swymListService.deleteSwymVariants(partnerId, regId, sessionId, wishlistId, swymItemsJson)
            }
        } catch (e: Exception) {
            logger.logError(TAG, e.message, e)
            throw WishlistException.RemoveFromWishlistException()
        }

        try {
            // The result is derived from the wishlist passed in, not re-fetched: items with
            // variantIds 1, 2 and 3 with variantsRawIds ["2"] give 1 and 3, and a null wishlist
            // gives an empty one.
            val items = wishlist?.items?.toMutableList()?.apply {
                removeAll { it.variantId in variantsRawIds }
            }?.toList()

            return Wishlist(items ?: emptyList())
        } catch (e: Exception) {
            logger.logError(TAG, e.message, e)
            throw WishlistException.RemoveFromWishlistException()
        }
    }

    /**
     * Null or empty lists trigger creation of a new list; otherwise the first list's id is used,
     * so lists [A, B] give A's listId.
     */
    suspend fun getWishlistId(partnerId: String?, regId: String?, sessionId: String?, swymLists: List<SwymList>?): String {
        try {
            return if (swymLists.isNullOrEmpty()) {
                createNewList(partnerId, regId, sessionId)
            } else {
                swymLists.first().listId
            }
        } catch (exception: Exception) {
            logger.logError(TAG, exception.localizedMessage, exception)
            throw WishlistException.FetchSwymWishlistException()
        }
    }

    /**
     * Returns null without a network call when there is no auth token; otherwise sends app id,
     * partner id, user email and merchant endpoint through a Parse client carrying Authorization
     * and application-id headers, and returns the response's result.
     */
    private suspend fun getSwymIntegrationResponse(): SwymIntegrationResponse? {
        if (belvirexUserRepository.getAuthToken().isNullOrEmpty()) return null

        return suspendingSafeLet(partnerId, merchantEndpoint, userRepository.userEmail) { partnerId, merchantEndpoint, userEmail ->
            belvirexUserRepository.getAuthToken()?.let { authToken ->
                retrofitHelper.createClient(
                    baseUrl = ConfigDataSource.parseServer,
                    headers = listOf(
                        Pair("Authorization", authToken),
                        Pair("X-Parse-Application-Id", ConfigDataSource.parseApplicationId)
                    )
                )
                    .create(SwymRegIdService::class.java)
            }
                ?.fetchSwymIds(
                    SwymIntegrationRequest(
                        appId = appSwitchRepository.getCurrentAppId(),
                        partnerId = partnerId,
                        userEmail = userEmail,
                        merchantEndpoint = merchantEndpoint
                    )
                )
                ?.result
        }
    }

    private suspend fun getRegAndSessionIds() {
        // If any one of the three is missing, all three are fetched again; a null response leaves
        // regId and sessionId null, so the next call retries.
        if (swymIntegrationResponse == null || regId == null || sessionId == null) {
            try {
                swymIntegrationResponse = getSwymIntegrationResponse()
                regId = swymIntegrationResponse?.regId
                sessionId = swymIntegrationResponse?.sessionId
            } catch (e: Exception) {
                logger.logError(TAG, e.localizedMessage, e)
                throw WishlistException.FetchSwymWishlistException()
            }
        }
    }

    private suspend fun getSwymListsAndIds() {
        try {
            // Lists are fetched again on each call, but wishlistId is resolved only when it is
            // still null.
            suspendingSafeLet(partnerId, regId, sessionId) { partnerId, regId, sessionId ->
                swymLists = swymListService.fetchSwymLists(partnerId, regId, sessionId)
                if (wishlistId == null) {
                    wishlistId = getWishlistId(partnerId, regId, sessionId, swymLists)
                }
            }
        } catch (e: Exception) {
            logger.logError(TAG, e.localizedMessage, e)
            throw WishlistException.FetchSwymWishlistException()
        }
    }

    private suspend fun createNewList(partnerId: String?, regId: String?, sessionId: String?): String {
        try {
            // The new list is named from the default_wishlist_name string resource, and its listId
            // becomes the working wishlist id.
            val newListName = resourceRepository.getString(R.string.default_wishlist_name)
            return swymListService.createList(partnerId, regId, sessionId, newListName).listId
        } catch (exception: Exception) {
            logger.logError(TAG, exception.localizedMessage, exception)
            throw WishlistException.FetchSwymWishlistException()
        }
    }

    private suspend fun getItemsForWishlist(partnerId: String?, regId: String?, sessionId: String?, wishlistId: String?): Wishlist {
        try {
            // Each Swym item is converted with toWishItem, keeping Swym's order.
            return swymListService.fetchListItems(partnerId, regId, sessionId, wishlistId)
                .items.map { item ->
                    item.toWishItem()
                }.let { items -> Wishlist(items) }
        } catch (exception: Exception) {
            logger.logError(TAG, exception.localizedMessage, exception)
            throw WishlistException.FetchSwymWishlistException()
        }
    }

    private suspend fun updateSwymWithLocalItems(partnerId: String?, regId: String?, sessionId: String?, wishlistId: String?) {
        val localWishlistItems = localWishlistDataSource.getItems()
        // Returns before any product lookup when there is nothing stored locally.
        if (localWishlistItems.isEmpty()) return

        val ids = localWishlistItems.map { localItem -> rawIdHelper.toProductId(localItem.productId) }
        val products = shopifyProductsDataSource.findProductsById(ids)
        // Keyed by the product id's string form, so a lookup below finds a URL only when
        // toProductId produces the same string as Product.id.toString().
        val urls = products.associate { it.id.toString() to it.onlineStoreUrl }

        // Each local item takes the URL of its own product, found by id. An item whose product is
        // not returned is sent without a URL.
        val request = localWishlistItems.zip(ids) { localItem, id ->
            SwymListItemRequest(
                productId = localItem.productId.toLong(),
                variationId = localItem.variantId.toLong(),
                productUrl = urls[id] ?: ""
            )
        }

        // Send the local items in batches of SWYM_ITEM_UPDATE_LIMIT.
        for (chunk in request.chunked(SWYM_ITEM_UPDATE_LIMIT)) {
            val requestJson = chunk.toJsonArray()
            // Twenty-three local items become batches of 10, 10 and 3, that is three requests.
            swymListService.addSwymVariant(partnerId, regId, sessionId, wishlistId, requestJson)
        }

        // Reached only after every batch succeeds; if one throws, local items stay stored and are
        // sent again on the next fetch, including those already accepted.
        localWishlistDataSource.clearWishlist()
    }

    companion object {
        /**
         * Largest number of items sent in one addSwymVariant request while syncing local items.
         */
        private const val SWYM_ITEM_UPDATE_LIMIT = 10

        /**
         * Re-parsed from the app settings with a new Gson on every access; it is the first
         * integration that is a SwymIntegration and enabled, or null when none is.
         */
        private val swymIntegration: SwymIntegration?
            get() = BelvirexConfiguration.app
                ?.settings
                ?.getIntegrations(Gson())
                ?.firstOrNull { it is SwymIntegration && it.enabled } as? SwymIntegration

        /**
         * Check if Swym integration is enabled
         */
        val isEnabled: Boolean
            get() = swymIntegration?.enabled ?: false

        /**
         * Null when there is no enabled Swym integration.
         */
        val partnerId: String?
            get() = swymIntegration?.partnerId

        val merchantEndpoint: String?
            get() = swymIntegration?.merchantEndpoint

        /**
         * Built from the current merchantEndpoint and read only once, when swymListService is
         * first created.
         */
        private val baseSwymUrl: String
            get() = "$merchantEndpoint/api/v3/lists/"
    }
}
