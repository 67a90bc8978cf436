package co.belvirex.app.utils.enums

import co.belvirex.app.utils.analytics.AnalyticsHelper
import com.shopify.buy3.Storefront

/**
 * App events logged to the enabled analytics integrations.
 */
enum class BelvirexEventType {
    COLLECTION_VIEW;

    /**
     * @param contextName the screen the collection was opened from
     */
    fun logCollectionEvent(collection: Storefront.Collection, contextName: String) {
        AnalyticsHelper.newInstance().logCollectionViewed(collection, contextName)
    }
}
