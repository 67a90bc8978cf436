/*
 * Feeds a spinner with one placeholder row followed by the option's values, so each value sits one
 * position after its index in the list. setOptionValues swaps in a new list and redraws.
 * getOptionAdapterPosition turns a selection index into that shifted position. getView and
 * getDropDownView share bindRow, which reuses a row's binding, dims unavailable values and loads
 * or clears the swatch image through Glide.
 */
package co.belvirex.app.productdetails.utils.adapters.variantselection

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import co.belvirex.app.productdetails.databinding.ItemProductOptionDropdownBinding
import co.belvirex.app.productdetails.utils.pokos.viewitems.variantselectors.productoptionvalue.ProductOptionValueDropdownViewItem
import co.belvirex.app.utils.extensions.setVisible
import com.bumptech.glide.RequestManager

/**
 * Spinner rows of a product option: position 0 is a placeholder showing the option's [name], the
 * values follow from position 1.
 */
class ProductOptionDropdownAdapter(
    private val name: String,
    values: List<ProductOptionValueDropdownViewItem>,
    private val context: Context,
    private val glide: RequestManager
) : BaseAdapter() {

    /**
     * Held as a copy, so changes to the caller's list can't reach the rows without
     * setOptionValues.
     */
    private var values: List<ProductOptionValueDropdownViewItem> = values.toList()

    fun setOptionValues(values: List<ProductOptionValueDropdownViewItem>) {
        this.values = values.toList()
        notifyDataSetChanged()
    }

    /** The adapter position of the value at [selectionIndex], or null when there is no such value. */
    fun getOptionAdapterPosition(selectionIndex: Int): Int? =
        if (selectionIndex in values.indices) selectionIndex + 1 else null

    /**
     * One extra row for the placeholder, so an empty value list still gives a count of 1.
     */
    override fun getCount(): Int = values.size + 1

    /** The option name for the placeholder, else the value item. */
    override fun getItem(position: Int): Any = if (position == 0) name else values[position - 1]

    override fun getItemId(position: Int): Long = position.toLong()

    /**
     * The placeholder row can show the name but can't be picked.
     */
    override fun isEnabled(position: Int): Boolean = position != 0

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindRow(position, convertView, parent)

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View =
        bindRow(position, convertView, parent)

    private fun bindRow(position: Int, convertView: View?, parent: ViewGroup): View {
        // The binding lives in the root view's tag, so a recycled row gets its binding back
        // without inflating; any other view gets a fresh one.
        val binding = (convertView?.tag as? ItemProductOptionDropdownBinding)
            ?: ItemProductOptionDropdownBinding.inflate(LayoutInflater.from(context), parent, false).also { it.root.tag = it }
        // Shifted by one for the placeholder: position 3 shows values[2], and position 0 gets null
        // and so shows the name.
        val value = if (position == 0) null else values[position - 1]
        binding.textView.text = value?.value ?: name
        // Only an explicit false dims the row; the placeholder stays fully opaque.
        binding.root.alpha = if (value?.isAvailable == false) UNAVAILABLE_ALPHA else 1f
        val imageUrl = value?.imageUrl
        binding.imageView.setVisible(imageUrl != null)
        // Clearing stops an earlier load on a reused row from showing another value's swatch.
        if (imageUrl != null) glide.load(imageUrl).into(binding.imageView) else glide.clear(binding.imageView)
        return binding.root
    }

    private companion object {
        const val UNAVAILABLE_ALPHA = 0.5f
    }
}
