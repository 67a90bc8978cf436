package co.belvirex.app.utils.repositories.checkout

import android.os.Handler
import android.os.Looper
import androidx.lifecycle.MutableLiveData
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.CheckoutAddress
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.utils.dataSources.shopify.checkout.CheckoutDataSourceInterface
import co.belvirex.app.utils.dataSources.shopify.checkout.ShopifyCheckoutDataSource
import co.belvirex.app.utils.helpers.SingleLiveEvent
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import co.belvirex.app.utils.pokos.UserException
import co.belvirex.app.utils.repositories.cart.CartRepository
import co.belvirex.app.utils.repositories.promoengine.PromoEngineRepository
import co.belvirex.app.utils.sealeds.CheckoutLoadingState
import java.math.BigDecimal
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job

/**
 * The checkout of the cart. It follows the cart (CheckoutCartObserver) from the first cart load
 * (or its first use), so cart changes update the checkout's line items. Each step stores the checkout it gets back; a
 * failed step posts CheckoutLoadingState.Failed and reaches the caller's failure.
 */
object CheckoutRepository {

    var checkoutDataSource: CheckoutDataSourceInterface = ShopifyCheckoutDataSource

    /** The data source that created the current checkout. */
    private var checkoutOwner: CheckoutDataSourceInterface? = null

    var checkout: Checkout? = null

    val checkoutLoadingLiveData = MutableLiveData<CheckoutLoadingState>()
    val checkoutUpdateErrorLiveEvent = SingleLiveEvent<UserException>()

    var ignoreNextCheckoutUpdate = false

    /** Debounced line-item update in flight (CheckoutItemsUpdateLauncher). */
    var job: Job? = null

    /** The latest cart items waiting to be sent to the checkout. */
    var pendingCheckoutItemsUpdate: List<CartItem> = emptyList()

    var updateDispatcher: CoroutineDispatcher = Dispatchers.IO

    private var isCreatingCheckout = false

    /** The checkout's subtotal, or the cart's while there is no checkout. */
    val finalSubtotal: BigDecimal?
        get() = checkout?.subtotalPrice ?: CartRepository.cartItems.fold(BigDecimal.ZERO) { sum, item -> sum + item.getSubtotal() }

    init {
        followCart()
    }

    /** Registers CheckoutCartObserver on the cart's items (again is a no-op); CartRepository.initCart calls it. */
    fun followCart() {
        val observeCart = { CartRepository.cartItemsLiveData.observeForever(CheckoutCartObserver) }
        if (Looper.myLooper() == Looper.getMainLooper()) observeCart() else Handler(Looper.getMainLooper()).post(observeCart)
    }

    /**
     * Gives the current checkout, or creates one from the cart.
     */
    fun checkout(success: (Checkout) -> Unit, failure: (Throwable) -> Unit) {
        checkout?.let { return success(it) }
        val source = checkoutDataSource
        checkoutLoadingLiveData.postValue(CheckoutLoadingState.Loading)
        isCreatingCheckout = true
        val items = CartRepository.cartItems
        source.createCheckout(items, success = {
            isCreatingCheckout = false
            checkout = it
            checkoutOwner = source
            // The cart changed while the checkout was being created: send its latest items.
            if (pendingCheckoutItemsUpdate.isNotEmpty() && pendingCheckoutItemsUpdate !== items) {
                CheckoutItemsUpdateLauncher(updateDispatcher)(it)
            }
            checkoutLoadingLiveData.postValue(CheckoutLoadingState.Loaded)
            success(it)
        }, failure = {
            isCreatingCheckout = false
            forward(CheckoutFailureForwarder(failure))(it)
        })
    }

    fun fetchCheckout(success: ((Checkout) -> Unit)?, failure: (Throwable) -> Unit) =
        CheckoutStarter(CheckoutFetchHandler(success, failure), forward(CheckoutFetchFailureForwarder(failure)))

    fun updateEmail(email: String, success: (Checkout) -> Unit, failure: (Throwable) -> Unit) =
        CheckoutStarter(EmailUpdateHandler(email, success, failure), forward(CheckoutFailureForwarder(failure)))

    fun updateShippingAddress(address: CheckoutAddress?, success: ((Checkout) -> Unit)?, failure: (Throwable) -> Unit) =
        CheckoutStarter(ShippingAddressUpdateHandler(address, success, failure), forward(CheckoutFailureForwarder(failure)))

    fun fetchShippingRates(success: ((List<ShippingRate>) -> Unit)?, failure: (Throwable) -> Unit) =
        CheckoutStarter(ShippingRatesFetchHandler(success, failure), forward(CheckoutFailureForwarder(failure)))

    fun updateShippingRate(shippingRate: ShippingRate?, success: ((Checkout) -> Unit)?, failure: (Throwable) -> Unit) =
        CheckoutStarter(ShippingRateUpdateHandler(shippingRate, success, failure), forward(CheckoutFailureForwarder(failure)))

    /** Rates the customer can pick: one per handle, no negative price, cheapest first. */
    fun getFilteredShippingRates(shippingRates: List<ShippingRate>): List<ShippingRate> =
        shippingRates.filter { it.price >= BigDecimal.ZERO }.distinctBy { it.handle }.sortedBy { it.price }

    /** True when the current checkout was made by another data source than the one now set. */
    fun shouldSwitchDataSource(items: List<CartItem>): Boolean =
        checkout != null && checkoutOwner !== checkoutDataSource && items.isNotEmpty()

    /** Drops the other data source's checkout, so the next update creates one with the current source. */
    fun switchDataSource() {
        job?.cancel()
        checkout = null
        checkoutOwner = null
    }

    /**
     * Called on a cart change: the items are sent after a short delay (the last change wins), or
     * a checkout is created when there is none yet.
     */
    fun updateCheckoutItems(items: List<CartItem>) {
        pendingCheckoutItemsUpdate = items
        val current = checkout
        when {
            current != null -> CheckoutItemsUpdateLauncher(updateDispatcher)(current)
            !isCreatingCheckout -> checkout(success = {}, failure = forward(CheckoutUpdateErrorLogger))
        }
    }

    /**
     * Sends the items (after the promo engine's changes, if any) to the checkout. A UserException is
     * rethrown for checkoutUpdateErrorLiveEvent (UpdateCheckoutExceptionHandler); other errors are
     * logged.
     */
    suspend fun updateCheckoutItems(checkout: Checkout, items: List<CartItem>) {
        try {
            val finalItems = PromoEngineRepository.onCartProductsChange(items)?.takeIf { it.isNotEmpty() }?.also {
                ignoreNextCheckoutUpdate = true
                CartRepository.setCartItems(it)
            } ?: items
            val updated = SuspendAsyncHelper.runAsSuspendAsync<Checkout> { success, failure ->
                checkoutDataSource.updateCheckoutItems(checkout.id, finalItems, success, failure)
            }
            this.checkout = updated
        } catch (e: UserException) {
            throw e
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            checkoutLoadingLiveData.postValue(CheckoutLoadingState.Failed)
            CheckoutUpdateErrorLogger(e)
        }
    }

    fun clear() {
        job?.cancel()
        job = null
        checkout = null
        checkoutOwner = null
        pendingCheckoutItemsUpdate = emptyList()
    }

    private fun forward(handler: (Exception) -> Unit): (Throwable) -> Unit =
        { handler(it as? Exception ?: RuntimeException(it)) }
}
