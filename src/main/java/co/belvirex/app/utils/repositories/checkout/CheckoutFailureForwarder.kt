/*
 * Wraps a failure callback so each failure posts the Failed loading state before the exception is
 * forwarded.
 */
package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.utils.sealeds.CheckoutLoadingState

class CheckoutFailureForwarder(private val failure: ((Throwable) -> Unit)) :
    (Exception) -> Unit {
    override fun invoke(it: Exception) {
        CheckoutRepository.checkoutLoadingLiveData.postValue(CheckoutLoadingState.Failed)
        failure.invoke(it)
    }
}
