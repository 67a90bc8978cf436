/*
 * View binding of the notifications screen. inflate builds the layout and bind looks up the list,
 * the empty-state text and the progress bar by id. Any missing id fails at once with a
 * NullPointerException that names it.
 */
package co.belvirex.app.notifications.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.modules.base.ViewBindingInterface
import co.belvirex.app.modules.base.requireView
import co.belvirex.app.notifications.R

/**
 * Hand-written view binding of layout/fragment_notifications.xml (no Android Gradle plugin here).
 */
class FragmentNotificationsBinding private constructor(
    override val root: FrameLayout,
    val recyclerView: RecyclerView,
    val emptyStateView: TextView,
    val progressIndicator: ProgressBar,
) : ViewBindingInterface {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): FragmentNotificationsBinding {
            // Inflating against the parent without attaching keeps the parent's layout params; the
            // root is added to the parent afterwards, and only when attachToParent is true.
            val root = inflater.inflate(R.layout.fragment_notifications, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Throws ClassCastException when the layout's root is not a FrameLayout, and
         * NullPointerException when any of the three ids is absent.
         */
        @JvmStatic
        fun bind(rootView: View): FragmentNotificationsBinding = FragmentNotificationsBinding(
            rootView as FrameLayout,
            rootView.requireView(R.id.recyclerView),
            rootView.requireView(R.id.emptyStateView),
            rootView.requireView(R.id.progressIndicator),
        )
    }
}
