package co.belvirex.app.models

/**
 * A cart line as the promo engine returns it: variant id, quantity and the attributes to keep.
 */
data class DeserializedCartItemRepresentation(
    val id: String?,
    val quantity: Int?,
    val customAttributes: HashMap<String, String>?,
)
