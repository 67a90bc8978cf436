package co.belvirex.app.utils.helpers

import android.os.Bundle

/**
 * Reads what a push notification asks to open from the launching intent's extras.
 */
class NotificationPayloadHelper(extras: Bundle) {

    companion object {
        const val PRODUCT_ID = "product_id"
        const val VARIANT_ID = "variant_id"
        const val COLLECTION_ID = "collection_id"
        const val SHOW_CART = "showCart"
    }

    val productId: String? = extras.readString(PRODUCT_ID)
    val variantId: String? = extras.readString(VARIANT_ID)
    val collectionId: String? = extras.readString(COLLECTION_ID)

    /**
     * Payload values arrive as strings ("true") or, from the app itself, as booleans.
     */
    val showCart: Boolean = extras.readString(SHOW_CART).equals("true", ignoreCase = true)

    @Suppress("DEPRECATION")
    private fun Bundle.readString(key: String): String? = get(key)?.toString()?.takeIf { it.isNotBlank() }
}
