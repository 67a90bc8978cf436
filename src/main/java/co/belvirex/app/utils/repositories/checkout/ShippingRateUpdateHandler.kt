/*
 * Applies a selected shipping rate, which may be null, to the checkout with the given id through
 * the current data source. A successful response replaces the shared checkout before the optional
 * success callback runs; a failure posts the Failed loading state, then calls the required failure
 * callback.
 */
package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.utils.sealeds.CheckoutLoadingState

class ShippingRateUpdateHandler(
    private val shippingRate: ShippingRate?,
    private val success: ((Checkout) -> Unit)?,
    private val failure: ((Throwable) -> Unit),
) : (Checkout) -> Unit {
    override fun invoke(checkout: Checkout) {
        CheckoutRepository.checkoutDataSource.updateCheckout(id = checkout.id,
            shippingRate = shippingRate,
            success = {
                CheckoutRepository.checkout = it
                success?.invoke(it)
            },
            failure = {
                CheckoutRepository.checkoutLoadingLiveData.postValue(CheckoutLoadingState.Failed)
                failure.invoke(it)
            })
    }
}
