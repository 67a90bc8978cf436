package co.belvirex.app.foursixty.utils.sealeds

import co.belvirex.app.models.foursixty.FourSixtyProduct

/**
 * A cell of the shoppable-Instagram list: a post (its size scaled by the block's multiplier), or
 * the trailing "view all" cell.
 */
sealed class FourSixtyItem {
    class Model(val model: FourSixtyProduct, val multiplier: Number?) : FourSixtyItem()
    class ViewAll : FourSixtyItem()
}
