/*
 * Fetches shipping rates for the checkout's id. The data source answers with a whole checkout,
 * which replaces the shared checkout; its rates pass through getFilteredShippingRates, so the
 * caller receives only the filtered list. Failure posts Failed first.
 */
package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.utils.sealeds.CheckoutLoadingState

class ShippingRatesFetchHandler(
    private val success: ((List<ShippingRate>) -> Unit)?,
    private val failure: ((Throwable) -> Unit),
) : (Checkout) -> Unit {
    override fun invoke(checkout: Checkout) {
        CheckoutRepository.checkoutDataSource.fetchShippingRates(id = checkout.id, success = {
            CheckoutRepository.checkout = it
            success?.invoke(CheckoutRepository.getFilteredShippingRates(it.shippingRates))
        }, failure = {
            CheckoutRepository.checkoutLoadingLiveData.postValue(CheckoutLoadingState.Failed)
            failure.invoke(it)
        })
    }
}
