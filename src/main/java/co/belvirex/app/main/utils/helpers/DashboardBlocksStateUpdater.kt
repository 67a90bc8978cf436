/*
 * Keeps a dashboard's settings blocks and their LiveData state in step as content for each block
 * arrives. beginSync first empties any content an earlier sync left in the blocks. It then hands
 * them to the base updater with an Init state. updateState turns a payload into the next state by
 * writing its content into the block at the payload's position. The SettingsBlock objects are
 * changed in place rather than replaced.
 */
package co.belvirex.app.main.utils.helpers

import androidx.lifecycle.MutableLiveData

import co.belvirex.app.main.utils.pokos.DashboardBlocksState
import co.belvirex.app.main.utils.sealeds.DashboardBlocksPayload
import co.belvirex.app.models.settings.SettingsBlock
import co.belvirex.app.utils.helpers.BlocksStateUpdater
import co.belvirex.utilities.LogInterface
import co.belvirex.utilities.Logger

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.Dispatchers

class DashboardBlocksStateUpdater(
    uiContext: CoroutineContext = Dispatchers.Main,
    ioDispatcher: CoroutineContext = Dispatchers.IO,
    logger: LogInterface = Logger
) : BlocksStateUpdater<DashboardBlocksPayload, DashboardBlocksState, SettingsBlock>(
    uiContext = uiContext,
    ioDispatcher = ioDispatcher,
    logger = logger
) {

    fun beginSync(
        blocks: List<SettingsBlock>,
        dashboardBlocksStateLiveData: MutableLiveData<DashboardBlocksState>,
    ) {
        // Clearing before the base sync starts means a block whose payload has not yet arrived
        // shows empty lists instead of older content.
        resetPreviouslyLoadedData(blocks)
        super.beginSync(
            blocks = blocks,
            initState = DashboardBlocksState(blocks = blocks, actionPayload = DashboardBlocksPayload.Init),
            dashboardBlocksStateLiveData = dashboardBlocksStateLiveData
        )
    }

    override fun updateState(
        payload: DashboardBlocksPayload,
        blocks: List<SettingsBlock>,
    ): DashboardBlocksState {
        // Every loaded payload's position must be a valid index into blocks, or the list access
        // throws IndexOutOfBoundsException. For example, RecentlyViewedLoaded at position 2 fills
        // blocks[2] and yields updatedPosition 2, while Init writes nothing and yields null.
        val updatedPosition = when (payload) {
            is DashboardBlocksPayload.CollectionsLoaded -> {
                blocks[payload.position].collectionsObjects =
                    payload.collections
                payload.position
            }

            is DashboardBlocksPayload.CollectionsAndAlgoliaProductsLoaded -> {
                blocks[payload.position].collectionsObjects =
                    payload.collections
                blocks[payload.position].algoliaProducts =
                    payload.algoliaProducts
                payload.position
            }

            is DashboardBlocksPayload.RecentlyViewedLoaded -> {
                blocks[payload.position].recentlyViewedProducts =
                    payload.productsWithVariantId
                payload.position
            }

            is DashboardBlocksPayload.FourSixtyModelsLoaded -> {
                blocks[payload.position].fourSixtyModels = payload.fourSixtyModels
                payload.position
            }

            is DashboardBlocksPayload.Init -> {
                null
            }
        }

        // actionPayload carries the payload itself, so an observer can tell which kind of load
        // produced this state as well as which position changed.
        return DashboardBlocksState(blocks = blocks, updatedPosition = updatedPosition, actionPayload = payload)
    }

    /**
     * Only the four lists that payloads fill are reset; every other field of each block is left as
     * it was.
     */
    private fun resetPreviouslyLoadedData(blocks: List<SettingsBlock>) {
        blocks.forEach { settingsBlock ->
            settingsBlock.collectionsObjects = emptyList()
            settingsBlock.algoliaProducts = emptyList()
            settingsBlock.recentlyViewedProducts = emptyList()
            settingsBlock.fourSixtyModels = emptyList()
        }
    }

    override fun getLogErrorMsg(): String {
        return "Exception caught while processing dashboard blocks"
    }
}
