package co.belvirex.app.models.app

/**
 * A physical store the user picked as favourite.
 */
data class StoreLocator(
    val id: String? = null,
    val name: String? = null,
    val address: String? = null,
    val latitude: Double? = null,
    val longitude: Double? = null,
)
