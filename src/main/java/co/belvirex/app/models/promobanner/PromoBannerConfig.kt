package co.belvirex.app.models.promobanner

enum class PromoBannerPosition { IMAGE_OVERLAY, BELOW_IMAGE }

/** What a product screen needs to draw a promo banner. Colours are resolved colour ints. */
data class PromoBannerConfig(
    val message: String?,
    val textColor: Int,
    val backgroundColor: Int,
    val promoType: String?,
    val discountType: String?,
    val discountValue: Double?,
    val promoBannerPosition: PromoBannerPosition,
)
