package co.belvirex.app.notifications.modules

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.ViewModelProvider
import co.belvirex.app.BuildConfig
import co.belvirex.app.R
import co.belvirex.app.modules.base.BaseFragmentBinding
import co.belvirex.app.notifications.databinding.FragmentNotificationsBinding
import co.belvirex.app.notifications.model.Notification
import co.belvirex.app.notifications.utils.adapters.NotificationAdapter
import co.belvirex.app.notifications.utils.listeners.NotificationClickListener
import co.belvirex.app.notifications.utils.pokos.NotificationsData
import co.belvirex.app.utils.enums.BelvirexEventType
import co.belvirex.app.utils.extensions.gone
import co.belvirex.app.utils.extensions.isNotNull
import co.belvirex.app.utils.extensions.safePutSerializable
import co.belvirex.app.utils.extensions.setVisible
import co.belvirex.app.utils.extensions.setupObserver
import co.belvirex.app.utils.extensions.setupSingleEventObserver
import co.belvirex.app.utils.helpers.DialogHelper
import co.belvirex.app.utils.helpers.safeLet
import co.belvirex.app.utils.navigation.ProductDetailsNavigator
import co.belvirex.utilities.enums.AddressableActivities
import com.shopify.buy3.Storefront

/**
 * Screen listing notifications. A click is handled by the first field that is set, in this order:
 * product, variant, collection, then the cart flag. Only that one branch runs. If a variant is set
 * but its id or product is null, nothing happens and the later fields are not tried.
 */
class NotificationsFragment : BaseFragmentBinding<FragmentNotificationsBinding>(), NotificationClickListener {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {

        // Initialize the view binding
        _binding = FragmentNotificationsBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observers are registered before the adapter is attached and the empty state is hidden.
        setupObservers()
        setupView()
    }

    override fun onDestroyView() {
        // The adapter is a fragment field, so it outlives the view. Detaching it here lets the old
        // RecyclerView be released while the adapter is kept for the next view.
        binding.recyclerView.adapter = null
        super.onDestroyView()
    }

    // Notification adapter initialization
    private val adapter = NotificationAdapter(this)

    // Initialize view model
    private val viewModel: NotificationsViewModel by lazy {
        // Scoped to this fragment rather than the activity. Lazy, so it is only created on first
        // use, after the fragment is attached.
        ViewModelProvider(this)[NotificationsViewModel::class.java]
    }

    /**
     * The empty state starts hidden. From then on its visibility follows only whether the
     * delivered list is empty.
     */
    private fun setupView() {
        // Hide the empty state view
        binding.emptyStateView.gone()

        // Set adapter
        binding.recyclerView.adapter = adapter
    }

    /**
     * Navigate to the product details screen
     *
     * @param product the passed product
     */
    private fun showProductDetailsScreen(product: Storefront.Product) {

        // Navigate
        ProductDetailsNavigator.openProductDetails(this, product)
    }

    /**
     * Navigate to the product details screen
     *
     * @param variantId variant
     * @param product   product
     */
    private fun showProductDetailsScreen(variantId: String?, product: Storefront.Product, collectionId: String?) {

        // Navigate
        ProductDetailsNavigator.openProductDetails(this, product, variantId, collectionId)
    }

    /**
     * Navigate to the collection screen
     *
     * @param collection the passed collection
     */
    private fun showCollectionScreen(collection: Storefront.Collection) {

        AddressableActivities.COLLECTION_ACTIVITY.getIntentFor(this@NotificationsFragment.packageName).apply {

            // Put values
            this.safePutSerializable("collection", collection) {

                // The trailing block logs the collection view event, tagged with the notifications
                // screen name.
                BelvirexEventType.COLLECTION_VIEW.logCollectionEvent(
                    collection = collection,
                    contextName = BuildConfig.ACTIVITY_NAME_NOTIFICATIONS_SCREEN
                )
            }
            // The title is passed separately from the serialized collection.
            this.putExtra("title", collection.title)

            // Start activity
            startActivity(this)
        }
    }

    private fun showCart() {
        AddressableActivities.CART_ACTIVITY.getIntentFor(this@NotificationsFragment.packageName).also {
            startActivity(it)
        }
    }

    /**
     * Setup the view model observers
     */
    private fun setupObservers() {
        // Errors go through a single-event observer, so a given error shows its dialog only once
        // rather than again on each re-observe.
        viewModel.run {

            // Notifications data
            setupObserver(
                owner = this@NotificationsFragment,
                notificationsDataLiveData to ::notificationsObserver,
            )

            // Is loading
            setupObserver(
                owner = this@NotificationsFragment,
                progressLiveData to ::progressObserver,
            )

            // Notifications Error
            setupSingleEventObserver(
                owner = this@NotificationsFragment,
                notificationsErrorLiveData to ::notificationsErrorObserver,
            )
        }
    }

    /**
     * When notifications data is received
     *
     * @param notificationsData notifications data is received
     */
    private fun notificationsObserver(notificationsData: NotificationsData) {

        // populate notifications
        adapter.setNotificationsData(notificationsData = notificationsData)

        // Show hide empty view
        binding.emptyStateView.setVisible(notificationsData.notifications.isEmpty())
    }

    /**
     * On progress change
     *
     * @param isLoading current progress
     */
    private fun progressObserver(isLoading: Boolean) {

        // Show hide progress indicator
        binding.progressIndicator.setVisible(isLoading)
    }

    /**
     * On error
     */
    private fun notificationsErrorObserver() {

        // Show error dialog
        activity?.run {
            // When the fragment has no activity, no dialog is shown and the error is dropped.
            DialogHelper.showErrorDialog(this, R.string.notifications_error)
        }
    }

    /**
     * On notification clicked
     *
     * @param notification the notification that has been clicked
     */
    override fun onNotificationClicked(notification: Notification) {

        // Handle the notification base on the notification values
        when {
            // On Product clicked
            notification.product.isNotNull() -> notification.product?.let { showProductDetailsScreen(it) }

            // On Variant clicked
            notification.variant.isNotNull() -> safeLet(notification.variantId, notification.variant?.product) { variantId, product ->
                showProductDetailsScreen(variantId, product, null)
            }

            // On Collection clicked
            notification.collection.isNotNull() -> notification.collection?.let { showCollectionScreen(it) }

            // On Cart clicked
            notification.showCartOnClick -> showCart()
        }
    }
}
