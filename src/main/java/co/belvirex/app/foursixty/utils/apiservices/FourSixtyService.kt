package co.belvirex.app.foursixty.utils.apiservices

import co.belvirex.app.models.foursixty.FourSixtyProduct
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * FourSixty's shoppable-Instagram API: the posts of a site's timeline, newest first.
 */
interface FourSixtyService {

    @GET("{siteKey}/timeline/")
    fun fetchTimeline(
        @Path("siteKey") siteKey: String,
        @Query("page_size") pageSize: Int
    ): Call<FourSixtyTimeline>
}

data class FourSixtyTimeline(val results: List<FourSixtyProduct> = emptyList())
