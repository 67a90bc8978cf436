package co.belvirex.app.models.swym

import co.belvirex.app.models.wishlist.WishItem
import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

/** Body of the backend call that registers the user with Swym. */
data class SwymIntegrationRequest(
    val appId: String,
    val partnerId: String,
    val userEmail: String,
    val merchantEndpoint: String,
)

data class SwymIntegrationResponse(
    val regId: String? = null,
    val sessionId: String? = null,
)

/** The backend's cloud-function answer: {"result": {...}}. */
data class SwymIntegrationResult(val result: SwymIntegrationResponse? = null)

data class SwymList(@SerializedName("lid") val listId: String = "")

/** One list entry as Swym names it: epi = variant id, empi = product id, du = product URL. */
data class SwymListItem(
    @SerializedName("epi") val variationId: Long = 0,
    @SerializedName("empi") val productId: Long = 0,
    @SerializedName("du") val productUrl: String? = null,
) {
    fun toWishItem(): WishItem =
        WishItem(productHandle = productHandleFromUrl(), productId = productId.toString(), variantId = variationId.toString())

    private fun productHandleFromUrl(): String? =
        productUrl?.substringAfter("/products/", "")?.substringBefore('?')?.takeIf { it.isNotEmpty() }
}

data class SwymListContents(val items: List<SwymListItem> = emptyList())

data class SwymListItemRequest(
    @SerializedName("empi") val productId: Long,
    @SerializedName("epi") val variationId: Long,
    @SerializedName("du") val productUrl: String,
)

/** The JSON array text Swym takes in its "a" (add) and "d" (delete) form fields. */
fun List<SwymListItemRequest>.toJsonArray(): String = Gson().toJson(this)
