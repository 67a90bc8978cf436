/*
 * Posts Failed via postValue, which works off the main thread, then passes the exception to the
 * wrapped callback.
 */
package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.utils.sealeds.CheckoutLoadingState

class CheckoutFetchFailureForwarder(private val failure: ((Throwable) -> Unit)) :
    (Exception) -> Unit {
    override fun invoke(it: Exception) {
        CheckoutRepository.checkoutLoadingLiveData.postValue(CheckoutLoadingState.Failed)
        failure.invoke(it)
    }
}
