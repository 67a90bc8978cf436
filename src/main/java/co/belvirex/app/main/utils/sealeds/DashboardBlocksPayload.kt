/*
 * Carries each dashboard block's loaded content from the mapper to the screen, tagged with the
 * block's position. Init carries no position.
 */
package co.belvirex.app.main.utils.sealeds

import co.belvirex.app.models.foursixty.FourSixtyProduct
import co.belvirex.app.utils.pokos.ProductWithVariantId
import com.shopify.buy3.Storefront

/**
 * What was loaded for the dashboard block at `position`.
 */
sealed class DashboardBlocksPayload {
    object Init : DashboardBlocksPayload()

    data class CollectionsLoaded(
        val position: Int,
        val collections: List<Storefront.Collection>,
    ) : DashboardBlocksPayload()

    /**
     * Holds both the collections and a separate product list for one block.
     */
    data class CollectionsAndAlgoliaProductsLoaded(
        val position: Int,
        val collections: List<Storefront.Collection>,
        val algoliaProducts: List<Storefront.Product>,
    ) : DashboardBlocksPayload()

    /**
     * Holds the products, each paired with the variant id to show.
     */
    data class RecentlyViewedLoaded(
        val position: Int,
        val productsWithVariantId: List<ProductWithVariantId>,
    ) : DashboardBlocksPayload()

    data class FourSixtyModelsLoaded(
        val position: Int,
        val fourSixtyModels: List<FourSixtyProduct>,
    ) : DashboardBlocksPayload()
}
