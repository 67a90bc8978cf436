/*
 * View binding of one notification row: inflates the row layout and finds its title, text and date
 * views by id, so that the adapter's view holder can fill them without further lookups.
 */
package co.belvirex.app.notifications.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import co.belvirex.app.modules.base.ViewBindingInterface
import co.belvirex.app.modules.base.requireView
import co.belvirex.app.notifications.R

/**
 * Hand-written view binding of layout/item_notification.xml (no Android Gradle plugin here).
 */
class ItemNotificationBinding private constructor(
    override val root: LinearLayout,
    val titleTextView: TextView,
    val textTextView: TextView,
    val dateTextView: TextView,
) : ViewBindingInterface {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ItemNotificationBinding {
            // Passing parent with attachToRoot false still gives the root the parent's layout
            // params; RecyclerView callers leave attachToParent false, since the list adds rows
            // itself.
            val root = inflater.inflate(R.layout.item_notification, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The row's root must be a LinearLayout, or the cast throws.
         */
        @JvmStatic
        fun bind(rootView: View): ItemNotificationBinding = ItemNotificationBinding(
            rootView as LinearLayout,
            rootView.requireView(R.id.titleTextView),
            rootView.requireView(R.id.textTextView),
            rootView.requireView(R.id.dateTextView),
        )
    }
}
