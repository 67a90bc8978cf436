package co.belvirex.app.favorite.utils.sealeds

import co.belvirex.app.utils.pokos.ProductWithVariantId

/**
 * A row of the favourites list: a wishlist product, or the entry that shares the wishlist.
 */
sealed class FavoriteItem {
    data class Item(val product: ProductWithVariantId) : FavoriteItem()
    object Share : FavoriteItem()
}
