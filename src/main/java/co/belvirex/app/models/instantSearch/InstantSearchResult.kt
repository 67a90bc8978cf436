package co.belvirex.app.models.instantSearch

import com.google.gson.annotations.SerializedName

/**
 * One page of InstantSearch+ results. items carry the Shopify product ids; p is this page and
 * total_p the number of pages.
 */
data class InstantSearchResult(
    val items: List<InstantSearchItem> = emptyList(),
    @SerializedName("p") val page: Int = 1,
    @SerializedName("total_p") val totalPages: Int = 0,
) {
    val hasMore: Boolean
        get() = page < totalPages

    data class InstantSearchItem(
        val id: String? = null,
        @SerializedName("l") val title: String? = null,
    )
}
