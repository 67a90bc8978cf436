/*
 * View binding of the product-option dropdown: inflates the layout and finds its Spinner by id,
 * failing with a NullPointerException that names the id if it is missing.
 */
package co.belvirex.app.productdetails.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.Spinner
import co.belvirex.app.modules.base.ViewBindingInterface
import co.belvirex.app.modules.base.requireView
import co.belvirex.app.productdetails.R

/**
 * Hand-written view binding of layout/view_product_option_dropdown.xml (no Android Gradle plugin here).
 */
class ViewProductOptionDropdownBinding private constructor(
    override val root: FrameLayout,
    val spinner: Spinner,
) : ViewBindingInterface {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ViewProductOptionDropdownBinding {
            // The parent is used for layout params only; the root is added to it afterwards, and
            // only when attachToParent is true.
            val root = inflater.inflate(R.layout.view_product_option_dropdown, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root must be a FrameLayout, or the cast throws.
         */
        @JvmStatic
        fun bind(rootView: View): ViewProductOptionDropdownBinding = ViewProductOptionDropdownBinding(
            rootView as FrameLayout,
            rootView.requireView(R.id.spinner),
        )
    }
}
