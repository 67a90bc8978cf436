/*
 * Registers loadBlock as the updater's blockLoader on construction, so once beginSync hands the
 * updater the blocks and the LiveData, it can request each block's payload by position.
 * cancelAsyncRequests forwards to the updater's cancel. Each loader wraps a callback data source
 * into a suspend call through SuspendAsyncHelper.runAsSuspendAsync. Missing input yields an empty
 * list, not a missing payload.
 */
package co.belvirex.app.main.utils.helpers

import androidx.lifecycle.MutableLiveData
import co.belvirex.app.foursixty.utils.apiservices.FourSixtyService
import co.belvirex.app.foursixty.utils.apiservices.FourSixtyTimeline
import co.belvirex.app.main.utils.pokos.DashboardBlocksState
import co.belvirex.app.main.utils.sealeds.DashboardBlocksPayload
import co.belvirex.app.models.settings.SettingsBlock
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.dataSources.shopify.collections.CollectionsDataSourceInterface
import co.belvirex.app.utils.dataSources.shopify.collections.ShopifyCollectionsDataSource
import co.belvirex.app.utils.dataSources.shopify.products.ProductsDataSourceInterface
import co.belvirex.app.utils.dataSources.shopify.products.ShopifyProductsDataSource
import co.belvirex.app.utils.enums.IntegrationsValues
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.helpers.RetrofitHelper
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import co.belvirex.app.utils.helpers.runService
import co.belvirex.app.utils.pokos.ProductWithVariantId
import com.shopify.buy3.Storefront

/**
 * Picks the dashboard blocks of the app's settings and has [stateUpdater] load them: the
 * collections of a "collections" block, the products of "recently_viewed" and the posts of
 * "foursixty". Blocks of other types are shown as configured.
 */
class DashboardBlocksViewMapper(
    private val stateUpdater: DashboardBlocksStateUpdater = DashboardBlocksStateUpdater(),
    private val collectionsDataSource: CollectionsDataSourceInterface = ShopifyCollectionsDataSource,
    private val productsDataSource: ProductsDataSourceInterface = ShopifyProductsDataSource,
) {

    /**
     * Overwrites any blockLoader the passed-in updater already had.
     */
    init {
        stateUpdater.blockLoader = { position, block -> loadBlock(position, block) }
    }

    /**
     * The blocks of the multi-block [multiBlockName], or the dashboard's own blocks without a name.
     */
    fun map(multiBlockName: String?): List<SettingsBlock> {
        val settings = BelvirexConfiguration.settings ?: return emptyList()
        // An unknown multi-block name gives null, which orEmpty turns into an empty list.
        val blocks = if (multiBlockName == null) settings.blocks else settings.multiBlocks?.get(multiBlockName)
        return blocks.orEmpty().toList()
    }

    fun beginSync(blocks: List<SettingsBlock>, liveData: MutableLiveData<DashboardBlocksState>) {
        stateUpdater.beginSync(blocks, liveData)
    }

    fun cancelAsyncRequests() {
        stateUpdater.cancel()
    }

    private suspend fun loadBlock(position: Int, block: SettingsBlock): DashboardBlocksPayload? =
        when (block.type) {
            TYPE_COLLECTIONS -> DashboardBlocksPayload.CollectionsLoaded(position, loadCollections(block))
            TYPE_RECENTLY_VIEWED -> DashboardBlocksPayload.RecentlyViewedLoaded(position, loadRecentlyViewed(block))
            TYPE_FOURSIXTY -> DashboardBlocksPayload.FourSixtyModelsLoaded(position, loadFourSixtyModels(block))
            else -> null
        }

    /**
     * Ids are trimmed and parsed as Long, and invalid ones are dropped: [" 12", "x"] gives [12].
     * With no valid id, no request is made and the list is empty.
     */
    private suspend fun loadCollections(block: SettingsBlock) =
        block.collectionIds.mapNotNull { it.trim().toLongOrNull() }.takeIf { it.isNotEmpty() }?.let { ids ->
            SuspendAsyncHelper.runAsSuspendAsync<List<Storefront.Collection>> { success, failure ->
                collectionsDataSource.getCollectionsWithProducts(ids, block.limit, success, failure)
            }
        }.orEmpty()

    private suspend fun loadRecentlyViewed(block: SettingsBlock): List<ProductWithVariantId> {
        // Sorts newest first, so distinctBy keeps each product's newest view; then it takes at
        // most the block's limit, or 10.
        val items = PreferencesHelper.instance.recentlyViewedItems
            .sortedByDescending { it.viewedAt }
            .distinctBy { it.productId }
            .take(block.limit ?: RECENTLY_VIEWED_LIMIT)
        if (items.isEmpty()) return emptyList()
        // Stored ids and fetched product ids both go through toProductId, so the map lookup below
        // compares them in the same form.
        val ids = items.map { RawIdHelper.toProductId(it.productId) }
        val products = productsDataSource.findProductsById(ids).associateBy { RawIdHelper.toProductId(it.id.toString()) }
        // Keeps recency order, drops products the source did not return, and pairs each product
        // with the variant that was viewed.
        return items.zip(ids).mapNotNull { (item, id) -> products[id]?.let { ProductWithVariantId(it, item.variantId) } }
    }

    /**
     * Fetches only if the shoppable-Instagram integration exists, is enabled and has a key, which
     * is used as the site key. A new Retrofit client is built on each call.
     */
    private suspend fun loadFourSixtyModels(block: SettingsBlock) =
        IntegrationsValues.getIntegration(IntegrationsValues.SHOPPABLE_INSTAGRAM)?.takeIf { it.enabled }?.key?.let { siteKey ->
            SuspendAsyncHelper.runAsSuspendAsync<FourSixtyTimeline> { success, failure ->
                RetrofitHelper.createClient(IntegrationsValues.SHOPPABLE_INSTAGRAM.url)
                    .create(FourSixtyService::class.java)
                    .fetchTimeline(siteKey, block.limit ?: FOURSIXTY_LIMIT)
                    .runService(success, failure)
            }.results
        }.orEmpty()

    private companion object {
        const val TYPE_COLLECTIONS = "collections"
        const val TYPE_RECENTLY_VIEWED = "recently_viewed"
        const val TYPE_FOURSIXTY = "foursixty"
        // Used when a block sets no limit.
        const val RECENTLY_VIEWED_LIMIT = 10
        const val FOURSIXTY_LIMIT = 20
    }
}
