/*
 * Passes analytics events to a manager list fixed when newInstance runs. That list is built from
 * the enabled analytics integrations, and any integration without a manager is dropped by
 * mapNotNull. Each log method builds a parameter map and sends it through track with an
 * AnalyticsEvents value, so every manager receives the same event and map. With no managers, every
 * call does nothing.
 */
package co.belvirex.app.utils.analytics

import co.belvirex.app.analytics.enums.AnalyticsEvents
import co.belvirex.app.analytics.managers.AnalyticsManagerInterface
import co.belvirex.app.models.checkout.CheckoutAddress
import co.belvirex.app.models.settings.integrations.Integration
import co.belvirex.app.utils.enums.IntegrationsValues
import co.belvirex.app.utils.helpers.RawIdHelper
import com.google.gson.Gson
import com.shopify.buy3.Storefront

/**
 * Hands every analytics call to the managers of the analytics integrations enabled when it was
 * created.
 */
class AnalyticsHelper private constructor(
    private val managers: List<AnalyticsManagerInterface>
) : AnalyticsInterface {

    companion object {
        /**
         * Integrations are read once here; one enabled later is only picked up by a new instance.
         */
        fun newInstance(): AnalyticsInterface =
            AnalyticsHelper(IntegrationsValues.getEnabledAnalyticsIntegrations().mapNotNull(::createManager))

        /**
         * Klaviyo is the only integration with a manager: its key is the integration's key (or its
         * "key" field), its address the "url" field or the default Klaviyo API.
         */
        private fun createManager(integration: Integration): AnalyticsManagerInterface? =
            when (integration.name) {
                // If neither the key nor the "key" field is present, let is skipped, so no manager
                // is made.
                IntegrationsValues.KLAVIYO.value -> (integration.key ?: integration.getFieldAsString("key"))?.let { key ->
                    KlaviyoManager(integration.getFieldAsString("url") ?: IntegrationsValues.KLAVIYO.url, key)
                }
                else -> null
            }
    }

    /**
     * The variant_id key is always present; its value is null when no variant is given.
     */
    override fun logProductViewed(product: Storefront.Product, variant: Storefront.ProductVariant?) =
        track(AnalyticsEvents.PRODUCT_VIEWED, productParams(product) + ("variant_id" to variant?.let { RawIdHelper.rawId(it) }))

    /**
     * contextName is passed through as "context", e.g. the screen the collection was shown in.
     */
    override fun logCollectionViewed(collection: Storefront.Collection, contextName: String) =
        track(
            AnalyticsEvents.COLLECTION_VIEWED,
            mapOf("collection_id" to collection.id.toString(), "title" to collection.title, "context" to contextName)
        )

    override fun logFavoritedItem(product: Storefront.Product) =
        track(AnalyticsEvents.ADDED_TO_WISHLIST, productParams(product))

    override fun logCreateAccount() = track(AnalyticsEvents.ACCOUNT_CREATED)

    override fun logLoggedOut() = track(AnalyticsEvents.LOGGED_OUT)

    /**
     * Primitive JSON values become their string form; nested objects or arrays become their JSON
     * text.
     */
    override fun logAddedShippingInfo(address: CheckoutAddress?) {
        // The address fields, as Gson names them, are the event's parameters.
        val fields = address?.let { Gson().toJsonTree(it).asJsonObject.entrySet() }
            ?.associate { (name, value) -> name to (if (value.isJsonPrimitive) value.asString else value.toString()) }
        // A null address still sends the event, with an empty map.
        track(AnalyticsEvents.ADDED_SHIPPING_INFO, fields.orEmpty())
    }

    /**
     * This is not an event; each manager clears its own user data.
     */
    override fun clearUserData() = managers.forEach { it.clearUserData() }

    private fun track(event: AnalyticsEvents, parameters: Map<String, Any?> = emptyMap()) =
        managers.forEach { it.trackEvent(event, parameters) }

    /**
     * Shared by the product-viewed and wishlist events, so both describe a product the same way.
     */
    private fun productParams(product: Storefront.Product): Map<String, Any?> = mapOf(
        "product_id" to RawIdHelper.rawId(product),
        "title" to product.title,
        "handle" to product.handle
    )
}
