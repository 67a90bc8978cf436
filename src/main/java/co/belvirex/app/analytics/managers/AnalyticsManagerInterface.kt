package co.belvirex.app.analytics.managers

import android.content.Context
import co.belvirex.app.analytics.enums.AnalyticsEvents

/**
 * One analytics integration. The lifecycle calls do nothing unless the integration needs them.
 */
interface AnalyticsManagerInterface {

    fun setup(context: Context, appId: String, belvirexAuthToken: String?) = Unit

    fun startIntegration(context: Context) = Unit

    fun updateAppLaunchSource(source: String?) = Unit

    fun setupLoggedInUser(userEmail: String, shopifyUserId: String)

    fun clearUserData() = Unit

    fun trackEvent(event: AnalyticsEvents, parameters: Map<String, Any?>)

    fun subscribeToBackInStock(variantId: String)
}
