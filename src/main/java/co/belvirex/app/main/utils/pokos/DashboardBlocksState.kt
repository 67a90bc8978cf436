package co.belvirex.app.main.utils.pokos

import co.belvirex.app.main.utils.sealeds.DashboardBlocksPayload
import co.belvirex.app.models.settings.SettingsBlock

/**
 * The dashboard's blocks after a change: [updatedPosition] is the block the [actionPayload] filled
 * (null for the initial state).
 */
data class DashboardBlocksState(
    val blocks: List<SettingsBlock>,
    val updatedPosition: Int? = null,
    val actionPayload: DashboardBlocksPayload,
)
