/*
 * Wraps the shoppable-Instagram dashboard row: a title, a view-all label and the RecyclerView that
 * hosts the posts. inflate creates the view from the layout and passes it to bind. bind casts the
 * root to LinearLayout and resolves each child by its id through requireView, so renaming an id in
 * the XML means updating bind.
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
 * Hand-written view binding of layout/item_dashboard_shoppable_instagram.xml (no Android Gradle plugin here).
 */
class ItemDashboardShoppableInstagramBinding private constructor(
    override val root: LinearLayout,
    val collectionTitle: TextView,
    val viewAll: TextView,
    val fourSixtyRecyclerView: RecyclerView,
) : ViewBindingInterface {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ItemDashboardShoppableInstagramBinding {
            // attachToRoot stays false here; the next line attaches the view only when asked and a
            // parent exists.
            val root = inflater.inflate(R.layout.item_dashboard_shoppable_instagram, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ItemDashboardShoppableInstagramBinding = ItemDashboardShoppableInstagramBinding(
            rootView as LinearLayout,
            rootView.requireView(R.id.collectionTitle),
            rootView.requireView(R.id.viewAll),
            rootView.requireView(R.id.fourSixtyRecyclerView),
        )
    }
}
