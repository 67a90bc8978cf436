package co.belvirex.app.models.promobanner

/**
 * A promo-engine banner of the settings: shown on products of the include collection (by
 * handle) unless they are in the exclude collection.
 */
data class PromoBanner(
    val message: String? = null,
    val promoType: String? = null,
    val include: CollectionFilter? = null,
    val exclude: CollectionFilter? = null,
    val colors: Colors? = null,
    val discount: Discount? = null,
) {
    data class CollectionFilter(val collectionIncludes: String? = null)

    /** Colours as "#RRGGBB"; a blank colour falls back to its fallback entry. */
    data class Colors(
        val background: String? = null,
        val text: String? = null,
        val fallbackBackground: String? = null,
        val fallbackText: String? = null,
    ) {
        val backgroundOrFallback: String?
            get() = background?.takeIf { it.isNotBlank() } ?: fallbackBackground

        val textOrFallback: String?
            get() = text?.takeIf { it.isNotBlank() } ?: fallbackText
    }

    data class Discount(val discountType: String? = null, val discount: Double? = null)
}
