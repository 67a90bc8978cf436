/*
 * The analytics calls the app makes, each taking the Shopify or checkout objects the event is
 * about.
 */
package co.belvirex.app.utils.analytics

import co.belvirex.app.models.checkout.CheckoutAddress
import com.shopify.buy3.Storefront

/**
 * The app's analytics calls; each reaches every enabled analytics integration.
 */
interface AnalyticsInterface {
    fun logProductViewed(product: Storefront.Product, variant: Storefront.ProductVariant?)
    fun logCollectionViewed(collection: Storefront.Collection, contextName: String)
    fun logFavoritedItem(product: Storefront.Product)
    fun logCreateAccount()
    fun logLoggedOut()
    fun logAddedShippingInfo(address: CheckoutAddress?)
    /**
     * Clears user data rather than logging an event.
     */
    fun clearUserData()
}
