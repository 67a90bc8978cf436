/*
 * Adapts the repository's checkout call to a plain two-callback function, forwarding both
 * callbacks unchanged to CheckoutRepository.checkout.
 */
package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.models.checkout.Checkout

object CheckoutStarter : ((Checkout) -> Unit, (Throwable) -> Unit) -> Unit {
    override fun invoke(
        success: (Checkout) -> Unit,
        failure: (Throwable) -> Unit,
    ) {
        CheckoutRepository.checkout(success = success, failure = failure)
    }
}
