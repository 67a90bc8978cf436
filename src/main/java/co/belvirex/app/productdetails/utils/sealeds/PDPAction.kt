package co.belvirex.app.productdetails.utils.sealeds

/**
 * A change the user asks for on the product details screen.
 */
sealed class PDPAction {
    data class ProductOptionValueSelected(val productOptionPosition: Int, val valuePosition: Int) : PDPAction()
}
