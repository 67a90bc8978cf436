/*
 * Retrofit declarations for Stamped reviews: a paged GET of one product's reviews, parsed into
 * ProductReview, and a form-encoded POST that creates a review and returns the raw body. Both send
 * the store URL and the key twice in the query string.
 */
package co.belvirex.app.productdetails.utils.apiservices

import co.belvirex.app.models.ProductReview
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Stamped's reviews API: the public key goes with every request, as `apiKey` and `publicKey`.
 */
interface StampedProductReviewService {

    /**
     * page and take choose the slice, e.g. page 2 with take 10 is the second ten reviews.
     */
    @GET("widget/reviews")
    fun fetchProductReview(
        @Query("apiKey") key: String,
        @Query("storeUrl") storeDomain: String,
        @Query("page") page: Int,
        @Query("productId") productId: String,
        @Query("take") pageSize: Int,
        @Query("publicKey") key2: String
    ): Call<ProductReview>

    @FormUrlEncoded
    @POST("reviews3")
    fun postProductReview(
        @Query("apiKey") key: String,
        @Query("storeUrl") storeDomain: String,
        @Field("productId") productId: String,
        @Field("author") user: String?,
        @Field("email") email: String,
        @Field("reviewRating") score: Int,
        @Field("reviewTitle") title: String?,
        @Field("reviewMessage") content: String?,
        @Field("productName") productTitle: String?,
        @Query("publicKey") key2: String
    ): Call<ResponseBody>
}
