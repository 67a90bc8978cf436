/*
 * Fetches the notifications from the repository, attaches the Storefront products, variants and
 * collections they name, and posts the list. Progress, data and a one-off error signal are exposed
 * as LiveData. init starts one load, and loadNotifications may be called again to reload.
 * Resolution runs products first, then variants, then collections, and each step is guarded on its
 * own.
 */
package co.belvirex.app.notifications.modules

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.belvirex.app.notifications.model.Notification
import co.belvirex.app.notifications.utils.pokos.NotificationsData
import co.belvirex.app.notifications.utils.repositories.NotificationRepository
import co.belvirex.app.notifications.utils.repositories.NotificationRepositoryInterface
import co.belvirex.app.utils.dataSources.shopify.collections.CollectionsDataSourceInterface
import co.belvirex.app.utils.dataSources.shopify.collections.ShopifyCollectionsDataSource
import co.belvirex.app.utils.dataSources.shopify.products.ProductsDataSourceInterface
import co.belvirex.app.utils.dataSources.shopify.products.ShopifyProductsDataSource
import co.belvirex.app.utils.dataSources.shopify.variants.ShopifyVariantsDataSource
import co.belvirex.app.utils.dataSources.shopify.variants.VariantsDataSourceInterface
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.helpers.SingleLiveEvent
import co.belvirex.utilities.LogInterface
import co.belvirex.utilities.Logger
import kotlinx.coroutines.launch

/**
 * Loads the notifications once, when created, and resolves the products, variants and collections
 * they name so that a click can open them. A notification whose object cannot be resolved is still
 * listed; it just opens nothing of that kind.
 */
class NotificationsViewModel(
    private val notificationRepository: NotificationRepositoryInterface = NotificationRepository,
    private val productsDataSource: ProductsDataSourceInterface = ShopifyProductsDataSource,
    private val variantsDataSource: VariantsDataSourceInterface = ShopifyVariantsDataSource,
    private val collectionsDataSource: CollectionsDataSourceInterface = ShopifyCollectionsDataSource,
    private val logger: LogInterface = Logger
) : ViewModel() {

    private val _notificationsDataLiveData = MutableLiveData<NotificationsData>()
    val notificationsDataLiveData: LiveData<NotificationsData> = _notificationsDataLiveData

    private val _progressLiveData = MutableLiveData<Boolean>()
    val progressLiveData: LiveData<Boolean> = _progressLiveData

    /**
     * Posted with Unit only when fetching the notifications throws; lookup failures never reach
     * it.
     */
    val notificationsErrorLiveData = SingleLiveEvent<Unit>()

    init {
        loadNotifications()
    }

    fun loadNotifications() {
        // Set before the coroutine starts, so the spinner shows even before the fetch begins.
        _progressLiveData.postValue(true)
        viewModelScope.launch {
            try {
                val notifications = notificationRepository.fetchNotifications()
                resolveLinkedObjects(notifications)
                _notificationsDataLiveData.postValue(NotificationsData(notifications))
            } catch (e: Exception) {
                // Any earlier list stays posted, because the data LiveData is left untouched on
                // failure.
                logger.logError(TAG, e.localizedMessage, e)
                notificationsErrorLiveData.postValue(Unit)
            } finally {
                // Clears the spinner after success and failure alike.
                _progressLiveData.postValue(false)
            }
        }
    }

    private suspend fun resolveLinkedObjects(notifications: List<Notification>) {
        resolve("products") {
            // Blank ids are skipped and duplicates collapsed, e.g. ids "12", "12" and "" lead to a
            // single lookup of "12".
            val ids = notifications.mapNotNull { it.productId?.takeIf(String::isNotBlank) }.distinct()
            if (ids.isEmpty()) return@resolve
            // One batch request covers every id. Both the notification's id and each fetched
            // product's id pass through RawIdHelper.toProductId, so they are compared in the same
            // form.
            val products = productsDataSource.findProductsById(ids.map { RawIdHelper.toProductId(it) })
            notifications.forEach { notification ->
                val id = notification.productId?.let { RawIdHelper.toProductId(it) } ?: return@forEach
                // A product that did not come back yields null, which also clears a match left
                // over from an earlier load.
                notification.product = products.firstOrNull { RawIdHelper.toProductId(it.id.toString()) == id }
            }
        }
        // Must run after the products step, because the filter below reads product; reversing the
        // order would fetch variants for notifications that already open a product.
        resolve("variants") {
            // Only notifications without a product open a variant (the product wins on click).
            val withVariant = notifications.filter { it.product == null && !it.variantId.isNullOrBlank() }
            if (withVariant.isEmpty()) return@resolve
            val ids = withVariant.mapNotNull { it.variantId }.distinct().map { RawIdHelper.toVariantId(it) }
            val variants = variantsDataSource.findVariantsById(ids, null)
            withVariant.forEach { notification ->
                val id = RawIdHelper.toVariantId(notification.variantId.orEmpty())
                notification.variant = variants.firstOrNull { RawIdHelper.toVariantId(it.id.toString()) == id }
            }
        }
        resolve("collections") {
            // Collection ids must be whole numbers after trimming: " 42 " becomes 42, while text
            // such as "abc" fails toLongOrNull and is skipped.
            val ids = notifications.mapNotNull { it.collectionId?.trim()?.toLongOrNull() }.distinct()
            if (ids.isEmpty()) return@resolve
            val collections = collectionsDataSource.getCollectionsForNotifications(ids)
            notifications.forEach { notification ->
                val rawId = notification.collectionId?.trim()?.toLongOrNull() ?: return@forEach
                // The numeric id and each fetched collection's id both go through
                // RawIdHelper.toCollectionId before comparing.
                val id = RawIdHelper.toCollectionId(rawId)
                notification.collection = collections.firstOrNull { RawIdHelper.toCollectionId(it.id.toString()) == id }
            }
        }
    }

    /**
     * A failure inside one step is logged under that step's name and swallowed, so the later steps
     * still run and loadNotifications still posts the list.
     */
    private suspend fun resolve(what: String, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: Exception) {
            logger.logError(TAG, "Failed to resolve the notifications' $what: ${e.localizedMessage}", e)
        }
    }

    private companion object {
        const val TAG = "NotificationsViewModel"
    }
}
