package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.models.checkout.Checkout
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Takes the coroutine dispatcher the checkout items update is launched on
 */
class CheckoutItemsUpdateLauncher(private val coroutineDispatcher: CoroutineDispatcher) : (Checkout) -> Unit {
    override fun invoke(checkout: Checkout) {
        // Cancelling the active job debounces cart changes: only the last call within 500 ms sends
        // an update.
        CheckoutRepository.job?.let { if (it.isActive) it.cancel() }
        // Pass in exception handler
        val exceptionHandler = UpdateCheckoutExceptionHandler(CoroutineExceptionHandler)
        CheckoutRepository.job = CoroutineScope(coroutineDispatcher + exceptionHandler).launch {  //CoroutineScope supports setting exception handler via +
            delay(500) //wait before sending the pending items
            // pendingCheckoutItemsUpdate is read after the delay, so it holds the latest items,
            // not those at launch.
            CheckoutRepository.updateCheckoutItems(checkout, CheckoutRepository.pendingCheckoutItemsUpdate)
        }
    }
}
