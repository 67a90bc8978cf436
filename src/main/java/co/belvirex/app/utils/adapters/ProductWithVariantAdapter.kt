/*
 * Shows product/variant pairs in a RecyclerView. bind swaps in a copy of the list and redraws all
 * rows. Each holder finds the variant whose id matches the item, or falls back to the first
 * variant, then shows the title, the price and an image. A click hands the item to the listener.
 * Attaching sets a horizontal LinearLayoutManager only when the RecyclerView has none.
 */
package co.belvirex.app.utils.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.main.databinding.ItemProductWithVariantBinding
import co.belvirex.app.utils.listeners.ProductWithVariantIdListener
import co.belvirex.app.utils.pokos.ProductWithVariantId
import com.bumptech.glide.RequestManager
import com.shopify.buy3.Storefront
import java.math.RoundingMode

/**
 * A horizontal row of products, each shown with its chosen variant (image, title, price).
 */
class ProductWithVariantAdapter(
    private val glideManager: RequestManager,
    private val listener: ProductWithVariantIdListener
) : RecyclerView.Adapter<ProductWithVariantAdapter.ProductViewHolder>() {

    private var items: List<ProductWithVariantId> = emptyList()

    fun bind(items: List<ProductWithVariantId>) {
        this.items = items.toList()
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // A layout manager set by the host stays in place.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context, LinearLayoutManager.HORIZONTAL, false)
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder =
        ProductViewHolder(ItemProductWithVariantBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
        holder.bind(items[position])
    }

    override fun getItemCount(): Int = items.size

    inner class ProductViewHolder(private val binding: ItemProductWithVariantBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(item: ProductWithVariantId) {
            val product = item.product
            // Both ids go through RawIdHelper.toVariantId, so they are compared in the same form;
            // no match, or no variantId match, falls back to the first variant.
            val variant = product.variants.edges.map { it.node }
                .firstOrNull { RawIdHelper.toVariantId(it.id.toString()) == RawIdHelper.toVariantId(item.variantId) }
                ?: product.variants.edges.firstOrNull()?.node
            binding.titleTextView.text = product.title
            // Rounded half-up to two places, e.g. 19.995 becomes "20.00". toPlainString avoids
            // exponent notation. The text is empty when there is no variant or price.
            binding.priceTextView.text = variant?.price?.setScale(2, RoundingMode.HALF_UP)?.toPlainString().orEmpty()
            // The URL is null when neither the variant nor the product has an image.
            glideManager.load(imageUrl(product, variant)).into(binding.imageView)
            binding.root.setOnClickListener { listener.onProductWithVariantIdClicked(item) }
        }

        /**
         * The variant's image wins; otherwise the product's first image is used.
         */
        private fun imageUrl(product: Storefront.Product, variant: Storefront.ProductVariant?): String? =
            variant?.image?.transformedSrc ?: product.images.edges.firstOrNull()?.node?.transformedSrc
    }
}
