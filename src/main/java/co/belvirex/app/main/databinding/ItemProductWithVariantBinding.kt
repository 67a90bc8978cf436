/*
 * Binds a product row with an image, a title and a price inside a LinearLayout. inflate builds the
 * view from the layout and passes it to bind. bind casts the root and fetches the three children
 * by id through requireView, so the Kotlin fields and the XML ids must change together.
 */
package co.belvirex.app.main.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import co.belvirex.app.main.R
import co.belvirex.app.modules.base.ViewBindingInterface
import co.belvirex.app.modules.base.requireView

/**
 * Hand-written view binding of layout/item_product_with_variant.xml (no Android Gradle plugin here).
 */
class ItemProductWithVariantBinding private constructor(
    override val root: LinearLayout,
    val imageView: ImageView,
    val titleTextView: TextView,
    val priceTextView: TextView,
) : ViewBindingInterface {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ItemProductWithVariantBinding {
            // Passing the parent without attaching lets its layout params size the row.
            val root = inflater.inflate(R.layout.item_product_with_variant, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        @JvmStatic
        fun bind(rootView: View): ItemProductWithVariantBinding = ItemProductWithVariantBinding(
            rootView as LinearLayout,
            rootView.requireView(R.id.imageView),
            rootView.requireView(R.id.titleTextView),
            rootView.requireView(R.id.priceTextView),
        )
    }
}
