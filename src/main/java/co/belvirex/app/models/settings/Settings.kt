/*
 * Holds the app settings read from JSON and turns the raw integration objects into typed
 * Integration subclasses. getIntegrations reads each object's name, integrationClass picks the
 * class for that name, and Gson builds the object from the same JsonObject. The theme, promo and
 * block fields are plain data that other code reads.
 */
package co.belvirex.app.models.settings

import co.belvirex.app.models.settings.integrations.Integration
import co.belvirex.app.models.settings.integrations.loyalty.BaseLoyaltyIntegration
import co.belvirex.app.models.settings.integrations.promoengine.PromoEngineIntegration
import co.belvirex.app.models.settings.integrations.search.InstantSearchIntegration
import co.belvirex.app.models.swym.SwymIntegration
import co.belvirex.app.utils.enums.IntegrationsValues
import com.google.gson.Gson
import com.google.gson.JsonObject

data class Settings(
    /** Raw integration objects; see getIntegrations. */
    val integrations: List<JsonObject>? = null,
    val promoConfig: PromoConfig? = null,
    val themeOptions: ThemeOptions? = null,
    /** The blocks of the dashboard. */
    val blocks: List<SettingsBlock>? = null,
    /** Named block lists for the dashboard tabs. */
    val multiBlocks: Map<String, List<SettingsBlock>>? = null,
) {

    /**
     * Parses each integration into the class its name stands for (see integrationClass). Entries
     * that fail to parse are dropped.
     */
    fun getIntegrations(gson: Gson): List<Integration> =
        integrations.orEmpty().mapNotNull { json ->
            val name = json.get("name")?.takeIf { it.isJsonPrimitive }?.asString
            // Any RuntimeException from Gson, such as a JsonSyntaxException for a mistyped field,
            // drops only that entry, so one malformed integration never empties the whole list.
            try {
                gson.fromJson(json, integrationClass(name))
            } catch (e: RuntimeException) {
                null
            }
        }

    /**
     * A missing name, a non-text name or any unlisted name falls back to the plain Integration
     * class, which still keeps name, enabled, key and fields.
     */
    private fun integrationClass(name: String?): Class<out Integration> = when (name) {
        // All three loyalty names map to the same class.
        IntegrationsValues.LOYALTY_SMILE_ENTERPRISE.value,
        IntegrationsValues.LOYALTY_SWELL.value,
        IntegrationsValues.LOYALTY_LION.value -> BaseLoyaltyIntegration::class.java
        IntegrationsValues.PROMO_ENGINE.value -> PromoEngineIntegration::class.java
        IntegrationsValues.INSTANT_SEARCH.value -> InstantSearchIntegration::class.java
        IntegrationsValues.SWYM.value -> SwymIntegration::class.java
        else -> Integration::class.java
    }
}
