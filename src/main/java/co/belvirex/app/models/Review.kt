package co.belvirex.app.models

import com.google.gson.annotations.SerializedName

/**
 * A product review, as Stamped lists it and as the app posts it. score is the rating, 1 to 5.
 */
data class Review(
    @SerializedName("author") val user: String = "",
    val email: String? = null,
    @SerializedName("reviewRating") val score: Int = 0,
    @SerializedName("reviewTitle") val title: String = "",
    @SerializedName("reviewMessage") val content: String = "",
)
