package co.belvirex.app.models.checkout

/**
 * The checkout id (and web URL) kept in preferences between launches.
 */
data class LocalCheckout(val id: String, val webUrl: String? = null)
