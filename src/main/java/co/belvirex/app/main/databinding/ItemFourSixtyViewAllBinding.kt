/*
 * Binds the trailing view-all cell of the shoppable-Instagram list, a FrameLayout holding the
 * button that FourSixtyAdapter wires to onViewAllClicked. inflate creates the view and passes it
 * to bind, which casts the root and looks the button up by its id.
 */
package co.belvirex.app.main.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import co.belvirex.app.main.R
import co.belvirex.app.modules.base.ViewBindingInterface
import co.belvirex.app.modules.base.requireView

/**
 * Hand-written view binding of layout/item_four_sixty_view_all.xml (no Android Gradle plugin here).
 */
class ItemFourSixtyViewAllBinding private constructor(
    override val root: FrameLayout,
    val viewAllButton: Button,
) : ViewBindingInterface {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ItemFourSixtyViewAllBinding {
            val root = inflater.inflate(R.layout.item_four_sixty_view_all, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The cast fails if the layout's root stops being a FrameLayout.
         */
        @JvmStatic
        fun bind(rootView: View): ItemFourSixtyViewAllBinding = ItemFourSixtyViewAllBinding(
            rootView as FrameLayout,
            rootView.requireView(R.id.viewAllButton),
        )
    }
}
