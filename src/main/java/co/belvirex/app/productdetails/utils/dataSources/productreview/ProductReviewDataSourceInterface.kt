/*
 * The contract a review source keeps: whether it is on, a paged fetch of one product's reviews,
 * and posting a review for a Storefront product. Each of these reports back through callbacks.
 */
package co.belvirex.app.productdetails.utils.dataSources.productreview

import co.belvirex.app.models.ProductReview
import co.belvirex.app.models.Review
import co.belvirex.app.utils.adapterPatterns.cancellableRequest.CancellableRequest
import com.shopify.buy3.Storefront

/** Reviews fetched per page from Stamped. */
const val STAMPED_PAGE_SIZE = 10

interface ProductReviewDataSourceInterface {

    fun isEnabled(): Boolean

    fun fetchProductReview(
        productId: String,
        page: Int,
        success: (productReview: ProductReview) -> Unit,
        error: ((error: Throwable) -> Unit)?
    )

    /**
     * Returns a handle that can cancel the post, or null; error is optional.
     */
    fun postReview(
        review: Review,
        product: Storefront.Product,
        success: () -> Unit,
        error: ((error: Throwable) -> Unit)?
    ): CancellableRequest?
}
