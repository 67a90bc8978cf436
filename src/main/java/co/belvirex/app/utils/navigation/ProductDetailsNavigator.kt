/*
 * Starts the product details screen from a fragment, passing data under the EXTRA_ keys, which the
 * receiving screen must read.
 */
package co.belvirex.app.utils.navigation

import androidx.fragment.app.Fragment
import co.belvirex.utilities.enums.AddressableActivities
import com.shopify.buy3.Storefront

object ProductDetailsNavigator {

    const val EXTRA_PRODUCT = "product"
    const val EXTRA_VARIANT_ID = "variant_id"
    const val EXTRA_COLLECTION_ID = "collection_id"

    /**
     * Starts the product details screen with the product and, when given, the variant and
     * collection ids.
     */
    fun openProductDetails(
        fragment: Fragment,
        product: Storefront.Product,
        variantId: String? = null,
        collectionId: String? = null
    ) {
        // requireContext throws IllegalStateException when the fragment is not attached, so call
        // this only while it is.
        val context = fragment.requireContext()
        val intent = AddressableActivities.PRODUCT_DETAILS_ACTIVITY.getIntentFor(context.packageName).apply {
            putExtra(EXTRA_PRODUCT, product)
            // Null ids are left out rather than stored, so the screen sees them as absent.
            variantId?.let { putExtra(EXTRA_VARIANT_ID, it) }
            collectionId?.let { putExtra(EXTRA_COLLECTION_ID, it) }
        }
        fragment.startActivity(intent)
    }
}
