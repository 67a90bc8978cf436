/*
 * Logs checkout item update failures under the updateCheckoutItems tag with message and exception.
 */
package co.belvirex.app.utils.repositories.checkout

import co.belvirex.utilities.Logger

object CheckoutUpdateErrorLogger : (Exception) -> Unit {
    override fun invoke(exception: Exception) {
        Logger.logError("updateCheckoutItems", exception.localizedMessage, exception)
    }
}
