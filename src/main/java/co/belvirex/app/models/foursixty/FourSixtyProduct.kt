package co.belvirex.app.models.foursixty

import com.google.gson.annotations.SerializedName

/**
 * A shoppable-Instagram post (FourSixty): its image, its link and the Shopify product it shows.
 */
data class FourSixtyProduct(
    @SerializedName("remote_id") val remoteId: String? = null,
    @SerializedName("image_url") val imageUrl: String? = null,
    val link: String? = null,
)
