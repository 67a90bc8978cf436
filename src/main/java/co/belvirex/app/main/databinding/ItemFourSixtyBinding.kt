/*
 * Binds one post cell of the shoppable-Instagram list, a FrameLayout root around the image that
 * FourSixtyAdapter sizes and fills. inflate builds the view and defers to bind, which casts the
 * root and resolves imageView by its id.
 */
package co.belvirex.app.main.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import co.belvirex.app.main.R
import co.belvirex.app.modules.base.ViewBindingInterface
import co.belvirex.app.modules.base.requireView

/**
 * Hand-written view binding of layout/item_four_sixty.xml (no Android Gradle plugin here).
 */
class ItemFourSixtyBinding private constructor(
    override val root: FrameLayout,
    val imageView: ImageView,
) : ViewBindingInterface {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ItemFourSixtyBinding {
            val root = inflater.inflate(R.layout.item_four_sixty, parent, false)
            // With attachToParent true but a null parent, the view is left detached.
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ItemFourSixtyBinding = ItemFourSixtyBinding(
            rootView as FrameLayout,
            rootView.requireView(R.id.imageView),
        )
    }
}
