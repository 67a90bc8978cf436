package co.belvirex.app.productdetails.utils.pokos.viewitems.variantselectors.productoption

import co.belvirex.app.productdetails.utils.enums.ProductOptionType
import co.belvirex.app.productdetails.utils.pokos.viewitems.variantselectors.productoptionvalue.ProductOptionValueDropdownViewItem

/**
 * A product option shown as a dropdown: [selectionIndexIfAny] is the index in [values] of the
 * chosen value.
 */
data class ProductOptionDropdownViewItem(
    val name: String,
    val values: List<ProductOptionValueDropdownViewItem>,
    val showDropdownModalOnClick: Boolean = true,
    val selectionIndexIfAny: Int? = null,
    val productOptionType: ProductOptionType? = ProductOptionType.STANDARD,
)
