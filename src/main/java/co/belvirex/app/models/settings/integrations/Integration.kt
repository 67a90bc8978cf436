package co.belvirex.app.models.settings.integrations

import com.google.gson.JsonObject

/**
 * An integration of the app settings: {"name", "enabled", "key", "fields": {...}}. name matches
 * IntegrationsValues.value; subclasses read their own settings from fields.
 */
open class Integration(
    val name: String = "",
    val enabled: Boolean = false,
    val key: String? = null,
    val fields: JsonObject? = null,
) {
    /** The field's value as text, or null when it is missing, null or not a primitive. */
    fun getFieldAsString(name: String): String? =
        fields?.get(name)?.takeIf { it.isJsonPrimitive }?.asString
}
