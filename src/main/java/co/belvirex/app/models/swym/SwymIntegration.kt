package co.belvirex.app.models.swym

import co.belvirex.app.models.settings.integrations.Integration

/**
 * Swym wishlist: fields carry partnerId (Swym "pid") and merchantEndpoint (the Swym API host).
 */
class SwymIntegration : Integration() {
    val partnerId: String?
        get() = getFieldAsString("partnerId")

    val merchantEndpoint: String?
        get() = getFieldAsString("merchantEndpoint")
}
