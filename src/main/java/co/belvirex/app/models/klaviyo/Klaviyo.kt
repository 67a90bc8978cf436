/*
 * Request bodies for Klaviyo; the annotations map the fields to its JSON keys.
 */
package co.belvirex.app.models.klaviyo

import com.google.gson.annotations.SerializedName

/**
 * Serialises as "$email"; the backslash escapes Kotlin's string template.
 */
data class CustomerProperties(@SerializedName("\$email") val userEmail: String)

/** A Klaviyo track event ("token", "event", "customer_properties", "properties"). */
data class LogEventKlaviyoRequest(
    @SerializedName("token") val key: String,
    @SerializedName("event") val eventTitle: String,
    @SerializedName("customer_properties") val customerProperties: CustomerProperties?,
    val properties: Map<String, Any?>?,
)
