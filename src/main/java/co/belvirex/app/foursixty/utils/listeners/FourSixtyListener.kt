/*
 * Receives taps from the shoppable-Instagram list, on a post or on view-all.
 */
package co.belvirex.app.foursixty.utils.listeners

import co.belvirex.app.models.foursixty.FourSixtyProduct

interface FourSixtyListener {
    fun onProductClicked(product: FourSixtyProduct)
    fun onViewAllClicked()
}
