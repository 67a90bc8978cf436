/*
 * Holds a postal address for a checkout; every field is optional and defaults to null.
 */
package co.belvirex.app.models.checkout

data class CheckoutAddress(
    val firstName: String? = null,
    val lastName: String? = null,
    val company: String? = null,
    val address1: String? = null,
    val address2: String? = null,
    val city: String? = null,
    val province: String? = null,
    val country: String? = null,
    val zip: String? = null,
    val phone: String? = null,
)
