package co.belvirex.app.productdetails.utils.pokos.viewitems.variantselectors.productoptionvalue

/**
 * A value of a product option as its dropdown row shows it (with a swatch image when there is one).
 */
data class ProductOptionValueDropdownViewItem(
    val value: String,
    val imageUrl: String? = null,
    val isAvailable: Boolean = true,
)
