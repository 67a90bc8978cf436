package co.belvirex.app.models.settings

import co.belvirex.app.models.foursixty.FourSixtyProduct
import co.belvirex.app.utils.pokos.ProductWithVariantId
import com.shopify.buy3.Storefront

/**
 * One dashboard block of the settings. type is e.g. "collections", "recently_viewed" or
 * "foursixty". The @Transient lists hold what the dashboard loaded for the block; Gson skips them.
 */
data class SettingsBlock(
    val type: String? = null,
    val title: String? = null,
    val collectionIds: List<String> = emptyList(),
    val productIds: List<String> = emptyList(),
    val limit: Int? = null,
    /** Size factor of the block's items (e.g. the shoppable-Instagram tiles). */
    val multiplier: Double? = null,
) {
    @Transient
    var collectionsObjects: List<Storefront.Collection> = emptyList()

    @Transient
    var algoliaProducts: List<Storefront.Product> = emptyList()

    @Transient
    var recentlyViewedProducts: List<ProductWithVariantId> = emptyList()

    @Transient
    var fourSixtyModels: List<FourSixtyProduct> = emptyList()
}
