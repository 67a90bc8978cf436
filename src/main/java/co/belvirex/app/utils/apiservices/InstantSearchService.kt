/*
 * Retrofit calls for InstantSearch full-text search and autocomplete. Both send the query, the
 * store id, a UUID and a page number, and both parse into InstantSearchResult.
 */
package co.belvirex.app.utils.apiservices

import co.belvirex.app.models.instantSearch.InstantSearchResult
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Query

interface InstantSearchService {
    @GET("full_text_search")
    fun searchProducts(
        @Query("q") searchQuery: String,
        @Query("s") storeId: String,
        @Query("UUID") uuid: String,
        @Query("p") pageNum: Int,
    ): Call<InstantSearchResult>

    /**
     * Same parameters as full_text_search; only the path differs.
     */
    @GET("ac")
    fun searchProductsWithAutoComplete(
        @Query("q") searchQuery: String,
        @Query("s") storeId: String,
        @Query("UUID") uuid: String,
        @Query("p") pageNum: Int,
    ): Call<InstantSearchResult>
}
