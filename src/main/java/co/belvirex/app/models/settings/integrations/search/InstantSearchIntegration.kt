/*
 * Reads the InstantSearch+ settings out of the generic fields object into a typed
 * InstantSearchFields.
 */
package co.belvirex.app.models.settings.integrations.search

import co.belvirex.app.models.settings.integrations.Integration
import com.google.gson.Gson

/**
 * InstantSearch+: key is the store's UUID; fields carry storeId, baseUrl and domain.
 */
class InstantSearchIntegration : Integration() {

    /**
     * Parsed again with a new Gson on every read, so each storeId or baseUrl access parses fields
     * anew; null when fields is null.
     */
    val instantSearchFields: InstantSearchFields?
        get() = fields?.let { Gson().fromJson(it, InstantSearchFields::class.java) }

    val storeId: String?
        get() = instantSearchFields?.storeId

    val baseUrl: String?
        get() = instantSearchFields?.baseUrl

    data class InstantSearchFields(
        val storeId: String? = null,
        val baseUrl: String? = null,
        val domain: String? = null,
    )
}
