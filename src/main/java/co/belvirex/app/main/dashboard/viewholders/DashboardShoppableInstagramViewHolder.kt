/*
 * Shows a dashboard block as a horizontal row of FourSixty items. The adapter and the view-all
 * click handler are set up once at construction, and the list is refilled on each onBlockChange.
 * Every model in the block is wrapped with the block's multiplier and followed by one trailing
 * ViewAll entry. The title, view-all button and list are shown or hidden together depending on
 * whether the block has models.
 */
package co.belvirex.app.main.dashboard.viewholders

import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import co.belvirex.app.foursixty.utils.adapters.FourSixtyAdapter
import co.belvirex.app.foursixty.utils.listeners.FourSixtyListener
import co.belvirex.app.foursixty.utils.sealeds.FourSixtyItem
import co.belvirex.app.main.R
import co.belvirex.app.main.databinding.ItemDashboardShoppableInstagramBinding
import co.belvirex.app.models.settings.SettingsBlock
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import co.belvirex.app.utils.extensions.setVisible
import com.bumptech.glide.RequestManager

class DashboardShoppableInstagramViewHolder(
    parent: ViewGroup,
    glideManager: RequestManager,
    listener: FourSixtyListener
) : BlockViewHolder(
    parent,
    R.layout.item_dashboard_shoppable_instagram
) {

    private val binding = ItemDashboardShoppableInstagramBinding.bind(itemView)
    private val adapter = FourSixtyAdapter(glideManager, listener)

    init {
        binding.viewAll.setSafeOnClickListener { listener.onViewAllClicked() }
        with(binding.fourSixtyRecyclerView) {
            adapter = this@DashboardShoppableInstagramViewHolder.adapter
            // The false argument turns off reversed layout, so items run from the start edge.
            layoutManager = LinearLayoutManager(
                context,
                LinearLayoutManager.HORIZONTAL,
                false
            )
        }
    }

    override fun onBlockChange(block: SettingsBlock) {
        // With an empty model list the section is hidden, but the adapter still gets a list
        // holding only the ViewAll item.
        val hasModels = block.fourSixtyModels.isNotEmpty()

        with(binding) {
            collectionTitle.setVisible(hasModels)
            viewAll.setVisible(hasModels)
            fourSixtyRecyclerView.setVisible(hasModels)
        }

        adapter.setFourSixtyItems(
            block
                .fourSixtyModels
                .map {
                    FourSixtyItem.Model(
                        model = it,
                        multiplier = block.multiplier
                    )
                }
                .toMutableList<FourSixtyItem>()
                .apply {
                    // Added after the mapped models, so ViewAll is always the last item; for
                    // example, 3 models give 4 items.
                    add(FourSixtyItem.ViewAll())
                }
        )
    }


}
