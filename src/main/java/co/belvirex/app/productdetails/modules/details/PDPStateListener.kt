package co.belvirex.app.productdetails.modules.details

import co.belvirex.app.productdetails.utils.sealeds.PDPAction

/**
 * Receives what the product details views ask for.
 */
interface PDPStateListener {
    fun openColoredProduct(productOptionPosition: Int, valuePosition: Int)
    fun onStateChanged(action: PDPAction)
}
