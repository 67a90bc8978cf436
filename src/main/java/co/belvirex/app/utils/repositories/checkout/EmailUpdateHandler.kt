/*
 * Sends an email change for the given checkout's id to the current data source. On success the
 * returned checkout replaces the repository's shared checkout before the caller is notified; on
 * failure the Failed loading state is posted first.
 */
package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.utils.sealeds.CheckoutLoadingState

class EmailUpdateHandler(
    private val email: String,
    private val success: ((Checkout) -> Unit),
    private val failure: ((Throwable) -> Unit),
) : (Checkout) -> Unit {
    override fun invoke(checkout: Checkout) {
        CheckoutRepository.checkoutDataSource.updateCheckout(id = checkout.id,
            email = email,
            success = {
                CheckoutRepository.checkout = it
                success.invoke(it)
            },
            failure = {
                CheckoutRepository.checkoutLoadingLiveData.postValue(CheckoutLoadingState.Failed)
                failure.invoke(it)
            })
    }
}
