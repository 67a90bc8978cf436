/*
 * Reads and posts product reviews through the Stamped integration over Retrofit. Both calls need
 * the integration's key and the store domain from ShopifyStoreRepository; if safeLet finds either
 * missing, no request is made and the error callback gets an exception instead. Each call builds a
 * new client for the integration's URL, and runService takes the call along with the success and
 * error callbacks. postReview also gives back a cancellable wrapper around its call, or null when
 * nothing was sent.
 */
package co.belvirex.app.productdetails.utils.dataSources.productreview

import co.belvirex.app.models.ProductReview
import co.belvirex.app.models.Review
import co.belvirex.app.models.settings.integrations.Integration
import co.belvirex.app.productdetails.utils.apiservices.StampedProductReviewService
import co.belvirex.app.utils.adapterPatterns.cancellableRequest.CancellableCallAdapter
import co.belvirex.app.utils.adapterPatterns.cancellableRequest.CancellableRequest
import co.belvirex.app.utils.enums.IntegrationsValues
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.helpers.RetrofitHelper
import co.belvirex.app.utils.helpers.runService
import co.belvirex.app.utils.helpers.safeLet
import co.belvirex.app.utils.repositories.shopifystore.ShopifyStoreRepository
import co.belvirex.app.utils.sealeds.exceptions.AsyncException
import co.belvirex.app.utils.sealeds.exceptions.FeatureException
import com.shopify.buy3.Storefront
import retrofit2.create

object StampedProductReviewDataSource : ProductReviewDataSourceInterface {

    override fun isEnabled(): Boolean {
        // A missing integration or a null enabled flag both count as disabled.
        return getIntegration()?.enabled == true
    }

    private fun getIntegration(): Integration? {
        return IntegrationsValues.getIntegration(IntegrationsValues.STAMPED)
    }

    override fun fetchProductReview(
        productId: String,
        page: Int,
        success: (productReview: ProductReview) -> Unit,
        error: ((error: Throwable) -> Unit)?
    ) {
        // The trailing elvis branch runs only when the key or domain is null, reporting a fetch
        // failure that names the product id.
        safeLet(
            getIntegration()?.key,
            ShopifyStoreRepository.storeDomain
        ) { stampedKey, storeDomain ->
            val stampedReviewService = RetrofitHelper.createClient(IntegrationsValues.STAMPED.url)
                .create<StampedProductReviewService>()
            // The Stamped key fills both the first and the last parameter, and page size comes
            // from STAMPED_PAGE_SIZE instead of the caller.
            val response = stampedReviewService.fetchProductReview(
                stampedKey,
                storeDomain,
                page,
                productId,
                STAMPED_PAGE_SIZE,
                stampedKey
            )
            runService(
                response,
                success,
                error
            )

        } ?: error?.invoke(AsyncException.FetchFailedException("Failed to fetch product review $productId"))

    }

    override fun postReview(
        review: Review,
        product: Storefront.Product,
        success: () -> Unit,
        error: ((error: Throwable) -> Unit)?
    ): CancellableRequest? {
        return safeLet(
            getIntegration()?.key,
            ShopifyStoreRepository.storeDomain) { stampedKey, storeDomain ->

            val stampedReviewService = RetrofitHelper.createClient(IntegrationsValues.STAMPED.url)
                .create<StampedProductReviewService>()

            // The product id sent is the raw id from RawIdHelper, a missing email becomes an empty
            // string, and the score is converted with toInt.
            val result = stampedReviewService.postProductReview(
                stampedKey,
                storeDomain,
                RawIdHelper.rawId(product), // productId
                review.user,
                review.email.orEmpty(),
                review.score.toInt(),
                review.title,
                review.content,
                product.title,
                stampedKey
            )

            runService(
                result,
                {
                    // Wrapped in a lambda so the response value that runService passes to success
                    // is dropped, matching the no-argument success callback.
                    success.invoke()
                },
                error
            )

            // Wraps the same call given to runService, so cancelling through the returned object
            // affects that request.
            CancellableCallAdapter(result)
        } ?: run {
            // With no key or domain, the caller receives a post-review error and a null in place
            // of a cancellable request.
            error?.invoke(FeatureException.PostReviewException())
            null
        }
    }
}
