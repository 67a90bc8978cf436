package co.belvirex.app.analytics.enums

/**
 * Events sent to the analytics integrations, with the title they are sent under.
 */
enum class AnalyticsEvents(val title: String) {
    LOGGED_IN("Logged In"),
    LOGGED_OUT("Logged Out"),
    ACCOUNT_CREATED("Created Account"),
    PRODUCT_VIEWED("Viewed Product"),
    COLLECTION_VIEWED("Viewed Collection"),
    ADDED_TO_WISHLIST("Added to Wishlist"),
    ADDED_SHIPPING_INFO("Added Shipping Info")
}
