/*
 * View binding of one product-option dropdown row: inflates the row and finds its image and text
 * views by id, failing with a NullPointerException that names any missing id.
 */
package co.belvirex.app.productdetails.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.belvirex.app.modules.base.ViewBindingInterface
import co.belvirex.app.modules.base.requireView
import co.belvirex.app.productdetails.R

/**
 * Hand-written view binding of layout/item_product_option_dropdown.xml (no Android Gradle plugin here).
 */
class ItemProductOptionDropdownBinding private constructor(
    override val root: LinearLayout,
    val imageView: ImageView,
    val textView: TextView,
) : ViewBindingInterface {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ItemProductOptionDropdownBinding {
            // Inflating without attaching keeps the parent's layout params, and adding the root
            // afterwards is left to attachToParent.
            val root = inflater.inflate(R.layout.item_product_option_dropdown, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * Throws ClassCastException unless the root is a LinearLayout.
         */
        @JvmStatic
        fun bind(rootView: View): ItemProductOptionDropdownBinding = ItemProductOptionDropdownBinding(
            rootView as LinearLayout,
            rootView.requireView(R.id.imageView),
            rootView.requireView(R.id.textView),
        )
    }
}
