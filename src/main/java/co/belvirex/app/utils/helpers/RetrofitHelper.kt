package co.belvirex.app.utils.helpers

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitHelper {

    /**
     * When this system property is set, every client uses it as base URL instead of the given one
     * (used to point the services whose address the code fixes at a local server).
     */
    const val BASE_URL_PROPERTY = "belvirex.api.baseUrl"

    /**
     * @param authorization sent as the "Authorization" header when not null
     * @param xAuthorization sent as the "X-Authorization" header when not null
     * @param headers further headers, added to every request
     */
    fun createClient(
        baseUrl: String,
        authorization: String? = null,
        xAuthorization: String? = null,
        headers: List<Pair<String, String>> = emptyList()
    ): Retrofit {
        val allHeaders = listOfNotNull(
            authorization?.let { "Authorization" to it },
            xAuthorization?.let { "X-Authorization" to it }
        ) + headers

        val client = OkHttpClient.Builder()
            .addInterceptor { chain ->
                val request = chain.request().newBuilder().apply {
                    allHeaders.forEach { (name, value) -> header(name, value) }
                }.build()
                chain.proceed(request)
            }
            .build()

        return Retrofit.Builder()
            .baseUrl(resolveBaseUrl(baseUrl))
            .client(client)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
    }

    private fun resolveBaseUrl(baseUrl: String): String {
        val override = System.getProperty(BASE_URL_PROPERTY)?.takeIf { it.isNotBlank() } ?: return baseUrl
        // Retrofit needs a base URL ending with "/"
        return if (override.endsWith("/")) override else "$override/"
    }
}
