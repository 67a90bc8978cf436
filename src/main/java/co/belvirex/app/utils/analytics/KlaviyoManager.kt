/*
 * Forwards a whitelisted set of analytics events to a remote logging endpoint and registers
 * back-in-stock subscriptions for the current user. setupLoggedInUser stores the customer's email
 * in customerProperties, which trackEvent attaches to every forwarded event. Events tracked before
 * that call therefore carry null customer data. The setup, integration, launch-source and clear
 * hooks only defer to the interface's defaults.
 */
package co.belvirex.app.utils.analytics

import android.content.Context

import co.belvirex.app.analytics.enums.AnalyticsEvents
import co.belvirex.app.analytics.extensions.asMapOfStrings
import co.belvirex.app.analytics.managers.AnalyticsManagerInterface
import co.belvirex.app.analytics.propertyproviders.AnalyticsPropertyProvider
import co.belvirex.app.models.klaviyo.CustomerProperties
import co.belvirex.app.models.klaviyo.LogEventKlaviyoRequest
import co.belvirex.app.utils.apiservices.KlaviyoService
import co.belvirex.app.utils.helpers.RetrofitHelper
import co.belvirex.app.utils.helpers.runService
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.utilities.extensions.strings.asBase64

import com.google.gson.Gson

class KlaviyoManager(
    private val apiUrl: String,
    private val key: String
) : AnalyticsManagerInterface {

    /**
     * Null until setupLoggedInUser runs; replaced on each later login.
     */
    private var customerProperties: CustomerProperties? = null

    override fun setup(context: Context, appId: String, belvirexAuthToken: String?) {
        super.setup(context, appId, belvirexAuthToken)
    }

    override fun startIntegration(context: Context) {
        super.startIntegration(context)
    }

    override fun updateAppLaunchSource(source: String?) {
        super.updateAppLaunchSource(source)
    }

    override fun setupLoggedInUser(userEmail: String, shopifyUserId: String) {
        customerProperties = CustomerProperties(userEmail)
    }

    override fun clearUserData() {
        super.clearUserData()
    }

    private val analyticsPropertyProvider: AnalyticsPropertyProvider by lazy {
        AnalyticsPropertyProvider()
    }

    // Only these events are forwarded to Klaviyo
    private val events = listOf(
        AnalyticsEvents.LOGGED_IN
    )

    override fun trackEvent(event: AnalyticsEvents, parameters: Map<String, Any?>) {
        // Any event outside the list returns before a request is built, so no client is created
        // for it.
        if (events.contains(event).not()) return

        // Parameters become a string map before buildAccountParams sees them; the stored
        // customerProperties go in as they are, even when null.
        val logEvent = LogEventKlaviyoRequest(
            key,
            event.title,
            customerProperties,
            analyticsPropertyProvider.buildAccountParams(parameters.asMapOfStrings())
        )

        // The event is sent as Base64-encoded JSON
        val payload = Gson().toJson(logEvent, LogEventKlaviyoRequest::class.java).asBase64()

        // A new Retrofit client and service are created on every forwarded event.
        RetrofitHelper.createClient(apiUrl, xAuthorization = "X-Authorization").create(KlaviyoService::class.java)
            .logEvent(payload)
            .runService()
    }

    override fun subscribeToBackInStock(variantId: String) {
        // Without a stored email, no request is sent.
        val userEmail = UserRepository.userEmail
        userEmail?.let {
            RetrofitHelper.createClient("https://a.klaviyo.com/api/", xAuthorization = "X-Authorization").create(KlaviyoService::class.java)
                .subscribeToBIS(key, userEmail, variantId, "shopify")
                .runService()
        }
    }
}
