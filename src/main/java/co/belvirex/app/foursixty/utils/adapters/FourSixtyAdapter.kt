/*
 * Shows shoppable-Instagram posts and a trailing view-all cell in a RecyclerView.
 * setFourSixtyItems replaces the whole list and redraws it. getItemViewType picks the holder type
 * from the item's class, and onCreateViewHolder inflates the matching binding. onBindViewHolder
 * then casts the holder back by the same rule, so those three methods must stay in step. Post
 * cells load their image through the supplied Glide RequestManager, and they report taps to the
 * FourSixtyListener, as the view-all button does.
 */
package co.belvirex.app.foursixty.utils.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.foursixty.utils.listeners.FourSixtyListener
import co.belvirex.app.foursixty.utils.sealeds.FourSixtyItem
import co.belvirex.app.main.databinding.ItemFourSixtyBinding
import co.belvirex.app.main.databinding.ItemFourSixtyViewAllBinding
import com.bumptech.glide.RequestManager

class FourSixtyAdapter(
    private val glideManager: RequestManager,
    private val listener: FourSixtyListener
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var items: List<FourSixtyItem> = emptyList()

    fun setFourSixtyItems(items: List<FourSixtyItem>) {
        // Copies the list, so later changes to the caller's list cannot alter what the adapter
        // indexes.
        this.items = items.toList()
        // There is no diffing, so every row is rebound.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int =
        if (items[position] is FourSixtyItem.ViewAll) VIEW_TYPE_VIEW_ALL else VIEW_TYPE_MODEL

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        return if (viewType == VIEW_TYPE_VIEW_ALL) {
            ViewAllViewHolder(ItemFourSixtyViewAllBinding.inflate(inflater, parent, false))
        } else {
            ModelViewHolder(ItemFourSixtyBinding.inflate(inflater, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = items[position]) {
            is FourSixtyItem.Model -> (holder as ModelViewHolder).bind(item)
            is FourSixtyItem.ViewAll -> (holder as ViewAllViewHolder).bind()
        }
    }

    override fun getItemCount(): Int = items.size

    inner class ModelViewHolder(private val binding: ItemFourSixtyBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind(item: FourSixtyItem.Model) {
            // The side in pixels is 120dp × multiplier × density. A multiplier of 1.5 on density 2
            // gives 360 px, and a null multiplier counts as 1.
            val size = (BASE_SIZE_DP * (item.multiplier?.toFloat() ?: 1f) * itemView.resources.displayMetrics.density).toInt()
            binding.imageView.layoutParams = binding.imageView.layoutParams.apply {
                width = size
                height = size
            }
            glideManager.load(item.model.imageUrl).centerCrop().into(binding.imageView)
            binding.root.setOnClickListener { listener.onProductClicked(item.model) }
        }
    }

    inner class ViewAllViewHolder(private val binding: ItemFourSixtyViewAllBinding) : RecyclerView.ViewHolder(binding.root) {
        fun bind() {
            binding.viewAllButton.setOnClickListener { listener.onViewAllClicked() }
        }
    }

    private companion object {
        const val VIEW_TYPE_MODEL = 0
        const val VIEW_TYPE_VIEW_ALL = 1
        const val BASE_SIZE_DP = 120f
    }
}
