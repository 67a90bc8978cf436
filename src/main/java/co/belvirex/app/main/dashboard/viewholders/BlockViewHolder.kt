package co.belvirex.app.main.dashboard.viewholders

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.models.settings.SettingsBlock

/**
 * A dashboard block's row, inflated from [layoutRes] into [parent]; it redraws itself from the
 * block on each change.
 */
abstract class BlockViewHolder(parent: ViewGroup, @LayoutRes layoutRes: Int) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(layoutRes, parent, false)) {

    abstract fun onBlockChange(block: SettingsBlock)
}
