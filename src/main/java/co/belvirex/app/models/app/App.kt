package co.belvirex.app.models.app

import co.belvirex.app.models.settings.Settings

/**
 * One app of the backend: its Shopify store and the settings that drive the screens and
 * integrations. Every field has a default so Gson can build it from partial JSON.
 */
data class App(
    val id: String? = null,
    val name: String? = null,
    val shopifyStore: String? = null,
    val shopDomain: String? = null,
    val storefrontAccessToken: String? = null,
    val settings: Settings? = null,
)
