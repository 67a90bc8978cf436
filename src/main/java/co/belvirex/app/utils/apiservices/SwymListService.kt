/*
 * Suspend Retrofit calls for Swym lists: fetch a user's lists, create one, fetch one with its
 * contents, and add or delete items. The partner id goes in the query; the registration id, the
 * session id and the list id go as form fields. Each call throws on failure rather than using
 * callbacks.
 */
package co.belvirex.app.utils.apiservices

import co.belvirex.app.models.swym.SwymList
import co.belvirex.app.models.swym.SwymListContents
import okhttp3.ResponseBody
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Swym lists API v3 (relative to "<merchantEndpoint>/api/v3/lists/"). Null ids are left out of
 * the request.
 */
interface SwymListService {
    /**
     * All parameters here are non-null, so each one is always sent, unlike the later calls.
     */
    @FormUrlEncoded
    @POST("fetch-lists")
    suspend fun fetchSwymLists(
        @Query("pid") partnerId: String,
        @Field("regid") regId: String,
        @Field("sessionid") sessionId: String,
    ): List<SwymList>

    /**
     * listName is always sent, while the nullable ids may be dropped.
     */
    @FormUrlEncoded
    @POST("create")
    suspend fun createList(
        @Query("pid") partnerId: String?,
        @Field("regid") regId: String?,
        @Field("sessionid") sessionId: String?,
        @Field("lname") listName: String,
    ): SwymList

    /**
     * One call returns the list together with its items.
     */
    @FormUrlEncoded
    @POST("fetch-list-with-contents")
    suspend fun fetchListItems(
        @Query("pid") partnerId: String?,
        @Field("regid") regId: String?,
        @Field("sessionid") sessionId: String?,
        @Field("lid") listId: String?,
    ): SwymListContents

    /** items: SwymListItemRequest list as JSON (toJsonArray). */
    @FormUrlEncoded
    @POST("update-ctx")
    suspend fun addSwymVariant(
        @Query("pid") partnerId: String?,
        @Field("regid") regId: String?,
        @Field("sessionid") sessionId: String?,
        @Field("lid") listId: String?,
        @Field("a") items: String,
    ): ResponseBody

    /**
     * Same endpoint as addSwymVariant; the items go in field d instead of field a.
     */
    @FormUrlEncoded
    @POST("update-ctx")
    suspend fun deleteSwymVariants(
        @Query("pid") partnerId: String?,
        @Field("regid") regId: String?,
        @Field("sessionid") sessionId: String?,
        @Field("lid") listId: String?,
        @Field("d") items: String,
    ): ResponseBody
}
