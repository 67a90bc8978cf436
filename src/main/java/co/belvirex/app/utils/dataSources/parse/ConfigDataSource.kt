package co.belvirex.app.utils.dataSources.parse

import co.belvirex.app.BuildConfig

/**
 * Where the app's backend is and which app it serves. The build's values stand unless the system
 * properties belvirex.appId / belvirex.parseServer are set (e.g. to point at a local backend).
 */
object ConfigDataSource {
    val appId: String
        get() = System.getProperty("belvirex.appId")?.takeIf { it.isNotBlank() } ?: BuildConfig.APP_ID

    /** Ends with "/", as Parse and Retrofit need. */
    val parseServer: String
        get() = (System.getProperty("belvirex.parseServer")?.takeIf { it.isNotBlank() } ?: BuildConfig.PARSE_SERVER_URL)
            .let { if (it.endsWith("/")) it else "$it/" }

    val parseApplicationId: String
        get() = BuildConfig.PARSE_APPLICATION_ID
}
