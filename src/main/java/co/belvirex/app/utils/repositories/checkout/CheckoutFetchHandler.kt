/*
 * Refetches a checkout by id from the repository's current data source and stores the result as
 * the shared checkout before calling the optional success callback.
 */
package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.utils.sealeds.CheckoutLoadingState

class CheckoutFetchHandler(
    private val success: ((Checkout) -> Unit)?,
    private val failure: ((Throwable) -> Unit)?,
) : (Checkout) -> Unit {
    override fun invoke(checkout: Checkout) {
        // Failure posts Failed even when no failure callback was given.
        CheckoutRepository.checkoutDataSource.fetchCheckout(checkout.id, success = {
            CheckoutRepository.checkout = it
            success?.invoke(it)
        }, failure = {
            CheckoutRepository.checkoutLoadingLiveData.postValue(CheckoutLoadingState.Failed)
            failure?.invoke(it)
        })
    }
}
