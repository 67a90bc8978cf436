/*
 * Sends a possibly null shipping address for the checkout's id to the current data source. On
 * success the returned checkout becomes the shared checkout, and the address held by that returned
 * checkout, not the one sent, is logged to analytics before the optional success callback runs;
 * failure posts Failed first.
 */
package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.CheckoutAddress
import co.belvirex.app.utils.analytics.AnalyticsHelper
import co.belvirex.app.utils.sealeds.CheckoutLoadingState

class ShippingAddressUpdateHandler(
    private val address: CheckoutAddress?,
    private val success: ((Checkout) -> Unit)?,
    private val failure: ((Throwable) -> Unit),
) : (Checkout) -> Unit {
    override fun invoke(checkout: Checkout) {
        CheckoutRepository.checkoutDataSource.updateCheckout(id = checkout.id,
            address = address,
            success = {
                CheckoutRepository.checkout = it
                AnalyticsHelper.newInstance().logAddedShippingInfo(it.shippingCheckoutAddress.address)
                success?.invoke(it)
            },
            failure = {
                CheckoutRepository.checkoutLoadingLiveData.postValue(CheckoutLoadingState.Failed)
                failure.invoke(it)
            })
    }
}
