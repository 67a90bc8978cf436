package co.belvirex.app.models

/**
 * One page of a product's reviews (Stamped).
 */
data class ProductReview(
    val page: Int? = null,
    val total: Int? = null,
    val rating: Double? = null,
    val data: List<Review> = emptyList(),
)
