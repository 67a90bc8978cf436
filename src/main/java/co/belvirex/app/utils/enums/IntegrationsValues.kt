/*
 * Names each third-party integration the app knows. Each entry holds the key that is matched
 * against integration entries in the loaded app settings, and for some a base API URL. The
 * companion reads the integrations list from BelvirexConfiguration again on every call, parsing it
 * with a new Gson, and offers lookups by key, by type, and for the analytics and loyalty groups.
 * getIntegrationIfEnabled is the filter most lookups go through, and it can hide an enabled
 * Klaviyo or Sailthru entry.
 */
package co.belvirex.app.utils.enums

import co.belvirex.app.models.settings.integrations.Integration
import co.belvirex.app.models.settings.integrations.loyalty.BaseLoyaltyIntegration
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.dataSources.parse.ConfigDataSource
import co.belvirex.app.utils.sailthru.Sailthru
import com.google.gson.Gson

/**
 * url defaults to an empty string for integrations that carry no base address.
 */
enum class IntegrationsValues(val value: String, val url: String = "") {
    AIRSHIP("airship"),
    ALGOLIA("algolia"),
    APPSFLYER("appsflyer"),
    BARCODE_SCANNER("barcode-scanner"),
    CONSISTENT_CART("consistent-cart", "https://micro.cartsync.io/demo-store.example/"),
    FACEBOOK_SDK("facebook-sdk"),
    FIREBASE_ANALYTICS("firebase-analytics"),
    GOOGLE_ANALYTICS_ECOMMERCE("google-analytics-ecommerce"),
    GOOGLE_PAY("google-pay"),
    GOOGLE_PLACES("google-places-autocomplete", "https://maps.googleapis.com/maps/api/"),
    HEAP("heap"),
    INSTANT_SEARCH("instant-search-plus", "https://api.instantsearchplus.com/"),
    KLAVIYO("klaviyo", "https://a.klaviyo.com/api/"),
    KUSTOMER("kustomer"),
    LOCAL_WISHLIST("belvirex-wishlist"),
    LOCAL_WISHLIST_V2("belvirex-wishlist-v2"),
    LOYALTY_LION("loyalty-lion"),
    LOYALTY_SMILE_ENTERPRISE("smile-enterprise"),
    LOYALTY_SWELL("swell"),
    NOSTO("nosto", "https://api.nosto.com/"),
    PROMO_ENGINE("promo-engine"),
    RECHARGE("recharge"),
    SAILTHRU("sailthru-v2", "https://api.sailthru.com/"),
    SEARCHANISE("searchanise", "https://www.searchanise.com/"),
    SHOPPABLE_INSTAGRAM("shoppable-instagram", "https://foursixty.com/api/v2/"),
    SIMPLISTIC("simplistic-wishlist"),
    SPOT("spot"),
    STAMPED("stamped", "https://stamped.io/api/"),
    SWYM("swym"),
    SYTE("syte", "https://cdn.syteapi.com/v1.1/"),
    TALKABLE("talkable"),
    TRUST_SPOT("trust-spot", "https://trustspot.io/api/pub/"),
    YOTPO("yotpo", "https://api.yotpo.com/v1/widget/");

    companion object {
        /**
         * Falls back to an empty list when the app or its settings are not loaded, so every lookup
         * then yields null or an empty list.
         */
        private fun getIntegrations(): List<Integration> = BelvirexConfiguration.app?.settings?.getIntegrations(Gson()) ?: emptyList()

        /**
         * listOfNotNull drops integrations that are absent, off or hidden, so the result holds
         * zero to eight entries in this fixed order.
         */
        fun getEnabledAnalyticsIntegrations(): List<Integration> =
            listOfNotNull(
                getIntegrationIfEnabled(AIRSHIP),
                getIntegrationIfEnabled(APPSFLYER),
                getIntegrationIfEnabled(FACEBOOK_SDK),
                getIntegrationIfEnabled(FIREBASE_ANALYTICS),
                getIntegrationIfEnabled(GOOGLE_ANALYTICS_ECOMMERCE),
                getIntegrationIfEnabled(HEAP),
                getIntegrationIfEnabled(KLAVIYO),
                getIntegrationIfEnabled(SAILTHRU)
            )

        /**
         * Priority is Smile Enterprise, then Swell, then Loyalty Lion. An enabled entry that is
         * not a BaseLoyaltyIntegration fails the safe cast and is skipped.
         */
        fun getLoyaltyIntegration(): BaseLoyaltyIntegration? {
            return listOfNotNull(
                getIntegrationIfEnabled(LOYALTY_SMILE_ENTERPRISE) as? BaseLoyaltyIntegration,
                getIntegrationIfEnabled(LOYALTY_SWELL) as? BaseLoyaltyIntegration,
                getIntegrationIfEnabled(LOYALTY_LION) as? BaseLoyaltyIntegration,
            ).firstOrNull()
        }

        /**
         * Returns the first entry with this key whether or not it is enabled.
         */
        fun getIntegration(integration: IntegrationsValues): Integration? = getIntegrations().firstOrNull { it.name == integration.value }

        /**
         * Takes the first entry whose name matches and is enabled. Klaviyo is then hidden when
         * ConfigDataSource.appId equals the id in the check, and Sailthru is hidden while
         * Sailthru.getInstance() returns null.
         */
        fun getIntegrationIfEnabled(integration: IntegrationsValues): Integration? =
            getIntegrations()
                .firstOrNull { it.name == integration.value && it.enabled }
                .let { enabledIntegration ->
                    if (enabledIntegration != null && enabledIntegration.name == KLAVIYO.value && ConfigDataSource.appId == "<TEST_SHOP_APP_ID>") {
                        null
                    } else if (enabledIntegration != null && enabledIntegration.name == SAILTHRU.value && Sailthru.getInstance() == null) {
                        null
                    } else {
                        enabledIntegration
                    }
                }

        /**
         * Matches by runtime type rather than key and skips the Klaviyo and Sailthru checks, so it
         * can return an entry that getIntegrationIfEnabled would hide. It is inline with reified T
         * so the is-check can test against T.
         */
        inline fun <reified T : Integration> getIntegrationByTypeIfEnabled(): T? =
            BelvirexConfiguration.app?.settings?.getIntegrations(Gson())?.firstOrNull { it is T && it.enabled } as? T
    }
}
