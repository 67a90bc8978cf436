/*
 * Wraps the recently-viewed dashboard row: a LinearLayout root holding a divider, a title and a
 * RecyclerView. inflate builds the view and hands it to bind, which casts the root and fetches
 * each child by its id through requireView.
 */
package co.belvirex.app.main.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.main.R
import co.belvirex.app.modules.base.ViewBindingInterface
import co.belvirex.app.modules.base.requireView

/**
 * Hand-written view binding of layout/item_dashboard_recently_viewed.xml (no Android Gradle plugin here).
 */
class ItemDashboardRecentlyViewedBinding private constructor(
    override val root: LinearLayout,
    val dividerView: View,
    val titleTextView: TextView,
    val recyclerView: RecyclerView,
) : ViewBindingInterface {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ItemDashboardRecentlyViewedBinding {
            // Inflates without attaching, so the parent's LayoutParams apply while the caller
            // decides whether to add the view.
            val root = inflater.inflate(R.layout.item_dashboard_recently_viewed, parent, false)
            // With attachToParent true but a null parent, the view stays detached.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ItemDashboardRecentlyViewedBinding = ItemDashboardRecentlyViewedBinding(
            rootView as LinearLayout,
            rootView.requireView(R.id.dividerView),
            rootView.requireView(R.id.titleTextView),
            rootView.requireView(R.id.recyclerView),
        )
    }
}
