/*
 * Shows a dashboard block's recently viewed products in a list, and hides the divider, title and
 * list when the block has none. The adapter is attached once when the holder is built, and each
 * block change shows or hides the section and rebinds the adapter.
 */
package co.belvirex.app.main.dashboard.viewholders.recentlyviewed

import android.view.ViewGroup
import co.belvirex.app.main.R
import co.belvirex.app.main.dashboard.viewholders.BlockViewHolder
import co.belvirex.app.main.databinding.ItemDashboardRecentlyViewedBinding
import co.belvirex.app.models.settings.SettingsBlock
import co.belvirex.app.utils.adapters.ProductWithVariantAdapter
import co.belvirex.app.utils.extensions.setVisible
import co.belvirex.app.utils.listeners.ProductWithVariantIdListener
import com.bumptech.glide.RequestManager

class DashboardRecentlyViewedViewHolder(
    glideManager: RequestManager,
    itemsClickListener: ProductWithVariantIdListener,
    parent: ViewGroup) : BlockViewHolder(parent, R.layout.item_dashboard_recently_viewed) {

    private val binding = ItemDashboardRecentlyViewedBinding.bind(itemView)

    /**
     * One adapter per holder, using the Glide manager and click listener passed in by the creator.
     */
    private val adapter = ProductWithVariantAdapter(glideManager, itemsClickListener)

    init {
        setupRecyclerView()
    }

    override fun onBlockChange(block: SettingsBlock) {
        // An empty list hides the whole section, yet the adapter is still bound with that empty
        // list.
        val containsProducts = block.recentlyViewedProducts.isNotEmpty()
        binding.dividerView.setVisible(containsProducts)
        binding.titleTextView.setVisible(containsProducts)
        binding.recyclerView.setVisible(containsProducts)

        adapter.bind(block.recentlyViewedProducts)
    }

    /**
     * Called from init, so the adapter is attached before the first onBlockChange.
     */
    private fun setupRecyclerView() {
        binding.recyclerView.adapter = adapter
    }
}
