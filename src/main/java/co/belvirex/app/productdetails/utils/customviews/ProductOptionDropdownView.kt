/*
 * Shows one product option as a spinner and turns the shopper's picks into callbacks on a
 * PDPStateListener. bind stores the option's position, listener and view item, then builds the
 * adapter, applies any preselected value and only then attaches the selection listener. Spinner
 * positions are one ahead of value indexes because adapter row 0 is a placeholder, so the listener
 * subtracts one before reporting. Colored-product options open another product through the
 * listener; every other option type reports a value-selected action. setOptionValues and
 * setSelectedOption refresh the adapter built by the latest bind.
 */
package co.belvirex.app.productdetails.utils.customviews

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.FrameLayout
import co.belvirex.app.productdetails.databinding.ViewProductOptionDropdownBinding
import co.belvirex.app.productdetails.modules.details.PDPStateListener
import co.belvirex.app.productdetails.utils.adapters.variantselection.ProductOptionDropdownAdapter
import co.belvirex.app.productdetails.utils.enums.ProductOptionType
import co.belvirex.app.productdetails.utils.pokos.viewitems.variantselectors.productoption.ProductOptionDropdownViewItem
import co.belvirex.app.productdetails.utils.pokos.viewitems.variantselectors.productoptionvalue.ProductOptionValueDropdownViewItem
import co.belvirex.app.productdetails.utils.sealeds.PDPAction
import co.belvirex.app.utils.listeners.SimpleOnItemSelectedListener
import com.bumptech.glide.Glide

class ProductOptionDropdownView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var adapter: ProductOptionDropdownAdapter? = null
    private var productOptionPosition: Int? = null
    private var listener: PDPStateListener? = null
    private var productOptionViewItem: ProductOptionDropdownViewItem? = null
    /**
     * Inflated with attachToParent true, so the dropdown layout becomes this FrameLayout's child
     * as soon as the view is constructed.
     */
    private val binding = ViewProductOptionDropdownBinding.inflate(LayoutInflater.from(context), this, true)

    fun bind(
        productOptionPosition: Int,
        productOptionViewItem: ProductOptionDropdownViewItem,
        listener: PDPStateListener?
    ) {
        this.productOptionPosition = productOptionPosition
        this.listener = listener
        this.productOptionViewItem = productOptionViewItem

        // Must run first: setSelectedOption reads the adapter this call creates, and before any
        // bind that adapter is null.
        setupSpinnerAdapter(productOptionViewItem)
        setSelectedOption(productOptionViewItem)
        // Attached after the preselection, so the selection made in setSelectedOption is in place
        // before listener callbacks are wired up.
        setupSelectionListener()
    }

    fun openSpinner() {
        binding.spinner.performClick()
    }

    private fun setupSpinnerAdapter(productOptionViewItem: ProductOptionDropdownViewItem) {
        adapter = ProductOptionDropdownAdapter(
            productOptionViewItem.name,
            productOptionViewItem.values,
            context,
            Glide.with(this)
        )
        binding.spinner.adapter = adapter

        // When the option should not open a modal, the spinner is disabled and its background
        // cleared, leaving it as a read-only display of the current value.
        if(productOptionViewItem.showDropdownModalOnClick.not()) {
            binding.spinner.isEnabled = false
            binding.spinner.background = null
        }
    }

    fun setSelectedOption(productOptionViewItem: ProductOptionDropdownViewItem) =
        with(binding) {
            // Nothing happens when there is no selection index or no adapter; otherwise the
            // adapter maps the value index to its spinner row, and animation is turned off.
            productOptionViewItem.selectionIndexIfAny?.let { selectionIndexIfAny ->
                adapter?.getOptionAdapterPosition(selectionIndexIfAny)?.let { selectedPosition ->
                    spinner.setSelection(selectedPosition, false)
                }
            }
        }

    /**
     * Does nothing before bind has created the adapter.
     */
    fun setOptionValues(productOptionValues: List<ProductOptionValueDropdownViewItem>) {
        adapter?.setOptionValues(productOptionValues)
    }

    private fun setupSelectionListener() {
        binding.spinner.onItemSelectedListener = SimpleOnItemSelectedListener { position: Int, _ ->

            // If the select-an-option option is clicked, then we ignore it (it's just for UX)
            val adjustedPosition = position - 1
            // A spinner position of 3 reports value index 2, while position 0 maps to -1 and stops
            // here.
            if (adjustedPosition < 0) return@SimpleOnItemSelectedListener

            // The position is only set by bind, so selections reported before binding are dropped.
            productOptionPosition?.let { actualProductOptionPosition ->
                when (productOptionViewItem?.productOptionType) {
                    ProductOptionType.COLORED_PRODUCT -> {
                        listener?.openColoredProduct(actualProductOptionPosition, adjustedPosition)
                    }
                    else -> listener?.onStateChanged(PDPAction.ProductOptionValueSelected(actualProductOptionPosition, adjustedPosition))
                }
            }
        }
    }
}
