package co.belvirex.app.models

/**
 * A product the user opened, kept in preferences for the dashboard's recently-viewed block.
 */
data class RecentlyViewedItem(
    val productId: String = "",
    val variantId: String = "",
    val viewedAt: Long = 0,
)
