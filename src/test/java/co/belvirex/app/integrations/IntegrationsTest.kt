/*
 * Tests how integrations in the loaded configuration are looked up and gated, and how the Sailthru
 * wrapper, its notification-tap handler and KlaviyoManager behave against the test backend. The
 * top-level integrate() helper rewrites BelvirexConfiguration.app and is shared with other test
 * packages. startApp() runs before and after each test to undo those rewrites. Sailthru's state
 * lives in static fields that the sailthru test sets by reflection, so that test restores them,
 * the preferences and SailthruMobile in a finally block.
 */
package co.belvirex.app.integrations

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import co.belvirex.app.analytics.enums.AnalyticsEvents
import co.belvirex.app.backend
import co.belvirex.app.idleUntil
import co.belvirex.app.models.settings.integrations.search.InstantSearchIntegration
import co.belvirex.app.modules.SailthruNotificationHandlerActivity
import co.belvirex.app.modules.splash.SplashActivity
import co.belvirex.app.startApp
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.analytics.KlaviyoManager
import co.belvirex.app.utils.enums.IntegrationsValues
import co.belvirex.app.utils.helpers.Md5Helper
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.sailthru.Sailthru
import co.belvirex.app.utils.sailthru.SailthruNotificationIntentBuilder
import com.google.gson.JsonParser
import com.sailthru.mobile.sdk.SailthruMobile
import com.sailthru.mobile.sdk.model.Purchase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Replaces (or adds) integrations of the loaded configuration, by name. */
fun integrate(vararg json: String) {
    // Needs a configuration that is already loaded. The !! throws if app, its settings or its
    // integrations list is null.
    val app = BelvirexConfiguration.app!!
    val new = json.map { JsonParser.parseString(it).asJsonObject }
    // Old entries whose name equals any new entry's name are dropped and the new ones appended, so
    // the latest call wins. Entries without a name compare null to null and replace one another. A
    // new app object is built through copy, and only the field is reassigned.
    BelvirexConfiguration.app = app.copy(settings = app.settings!!.copy(
        integrations = app.settings!!.integrations!!.filter { i -> new.none { it["name"] == i["name"] } } + new))
}

@RunWith(RobolectricTestRunner::class)
class IntegrationsTest {
    @Before @After fun start() { startApp() }

    @Test fun integrationLookups() {
        // In the default configuration, stamped holds a key, recharge is present but disabled,
        // klaviyo is the only enabled analytics integration and instant-search has storeId 777.
        assertEquals("stamped-public-key", IntegrationsValues.getIntegration(IntegrationsValues.STAMPED)!!.key)
        assertNotNull(IntegrationsValues.getIntegration(IntegrationsValues.RECHARGE))
        assertNull(IntegrationsValues.getIntegrationIfEnabled(IntegrationsValues.RECHARGE))
        assertEquals(listOf("klaviyo"), IntegrationsValues.getEnabledAnalyticsIntegrations().map { it.name })
        assertEquals("777", IntegrationsValues.getIntegrationByTypeIfEnabled<InstantSearchIntegration>()!!.storeId)
        assertNull(IntegrationsValues.getLoyaltyIntegration())
        // With loyalty-lion and swell both enabled, swell is the one returned. Enabling
        // sailthru-v2 alone does not make SAILTHRU count as enabled.
        integrate("""{"name":"loyalty-lion","enabled":true}""", """{"name":"swell","enabled":true}""",
            """{"name":"sailthru-v2","enabled":true}""")
        assertEquals("swell", IntegrationsValues.getLoyaltyIntegration()!!.name)
        assertNull(IntegrationsValues.getIntegrationIfEnabled(IntegrationsValues.SAILTHRU))
        // Once smile-enterprise is also enabled, it is the loyalty integration returned over the
        // other two.
        integrate("""{"name":"smile-enterprise","enabled":true}""")
        assertEquals("smile-enterprise", IntegrationsValues.getLoyaltyIntegration()!!.name)
        // With this system property set, the enabled klaviyo integration is no longer returned.
        // backend() sits in finally so it runs even when the assertion fails.
        System.setProperty("belvirex.appId", "<TEST_SHOP_APP_ID>")
        try { assertNull(IntegrationsValues.getIntegrationIfEnabled(IntegrationsValues.KLAVIYO)) } finally { backend() }
    }

    @Test fun sailthruGateAndPassThroughs() {
        // Sets a static field of Sailthru by reflection (the null receiver), to put the wrapper
        // into its initialised state directly.
        val field = { name: String, v: Any? -> Sailthru::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, v) }
        integrate("""{"name":"sailthru-v2","enabled":true}""")
        // init() and enableSailthru() turn on the enabled preference, yet getInstance() stays null
        // until the two fields below are set.
        Sailthru.init()
        Sailthru.enableSailthru()
        assertTrue(PreferencesHelper.instance.isSailthruEnabled)
        assertNull(Sailthru.getInstance())
        field("sailthruMobile", SailthruMobile()); field("hasInitializedSailthru", true)
        try {
            val sailthru = Sailthru.getInstance()!!
            assertNotNull(IntegrationsValues.getIntegrationIfEnabled(IntegrationsValues.SAILTHRU))
            // A logEvent with a null name is not recorded: only "Viewed" appears in the events
            // checked below.
            sailthru.setDeviceToken("tok"); sailthru.logEvent(null, null); sailthru.logEvent("Viewed", null)
            sailthru.setUserEmail("jane@shop.example")
            sailthru.logPurchase(Purchase(listOf(Purchase.PurchaseItem(1, "Tee", 2500, "2001", "u"))))
            sailthru.logAbandonedCart(Purchase(emptyList()))
            // The one-item purchase is recorded, while the empty abandoned-cart purchase leaves
            // abandonedCarts at 0.
            SailthruMobile.run { assertEquals(listOf("tok", "jane@shop.example", listOf("Viewed"), 1, 0),
                listOf(deviceToken, userEmail, events.map { it.name }, purchases.size, abandonedCarts.size)) }
            // Setting the device token also sets this preference flag, which finally resets.
            assertTrue(PreferencesHelper.instance.hasSetSailthruDeviceToken)
            val link = "https://shop.example/p/1"
            // The link's last path segment is the target URL in URL-safe Base64 without line
            // wraps, and handleSailthruLink must turn it back into that URL.
            assertEquals(link, sailthru.handleSailthruLink(
                Uri.parse("https://l.example/" + Base64.encodeToString(link.toByteArray(), Base64.URL_SAFE or Base64.NO_WRAP))).toString())
            // Request count before the two calls. An equal count afterwards shows that neither
            // logCollectionViewed nor subscribeToBIS sent anything to the backend.
            val requests = backend().requests.size
            sailthru.logCollectionViewed("jane@shop.example", "Shirts", "3001"); sailthru.subscribeToBIS("2001", "jane@shop.example")
            assertEquals(requests, backend().requests.size)
            assertEquals("900150983cd24fb0d6963f7d28e17f72", Md5Helper.getMD5HashString("abc"))
        } finally {
            // Runs even after a failed assertion, so later tests see Sailthru uninitialised,
            // SailthruMobile reset and both preferences off.
            field("hasInitializedSailthru", false); field("sailthruMobile", null); SailthruMobile.reset()
            PreferencesHelper.instance.run { isSailthruEnabled = false; hasSetSailthruDeviceToken = false }
        }
    }

    @Test fun sailthruNotificationTapOpensSplash() {
        // _u holds the link that must become the data of the started intent, and product_id must
        // be copied across.
        val extras = Bundle().apply { putString("_u", "https://shop.example/p/1"); putString("product_id", "1001") }
        // build() returns a PendingIntent, and its shadow's saved intent is the one a tap would
        // fire.
        val tap = shadowOf(SailthruNotificationIntentBuilder.build(RuntimeEnvironment.getApplication(), extras)).savedIntent
        val handler = Robolectric.buildActivity(SailthruNotificationHandlerActivity::class.java, tap).create().get()
        // The handler must forward to SplashActivity as ACTION_VIEW with the link and product id,
        // and then finish itself.
        val next = shadowOf(handler).nextStartedActivity
        assertEquals(listOf(SplashActivity::class.java.name, Intent.ACTION_VIEW, "https://shop.example/p/1", "1001"),
            listOf(next.component!!.className, next.action, next.dataString, next.getStringExtra("product_id")))
        assertTrue(handler.isFinishing)
    }

    @Test fun klaviyoSendsLoggedInAndBackInStock() {
        val server = backend()
        // URL and public key come from the enabled klaviyo integration of the default
        // configuration.
        val integration = IntegrationsValues.getIntegrationIfEnabled(IntegrationsValues.KLAVIYO)!!
        val klaviyo = KlaviyoManager(integration.getFieldAsString("url")!!, integration.key!!)
        // Sizes taken before acting, so the drop() calls below isolate what this test adds.
        val events = server.klaviyoEvents.size
        val subscriptions = server.backInStockSubscriptions.size
        // Counts requests containing "subscribe", to show how many back-in-stock calls reach the
        // backend.
        fun calls() = server.requests.count { "subscribe" in it }
        val before = calls()
        klaviyo.setupLoggedInUser("jane@shop.example", "4001")
        // Only the LOGGED_IN event is expected below, so PRODUCT_VIEWED is not sent. The sent
        // properties gain app_id and platform, the number 1 becomes the string "1" and the null
        // "x" is left out.
        klaviyo.trackEvent(AnalyticsEvents.PRODUCT_VIEWED, mapOf("product_id" to "1001"))
        klaviyo.trackEvent(AnalyticsEvents.LOGGED_IN, mapOf("n" to 1, "x" to null))
        // With no user email, the subscription for 2001 is not made. Only the one for 2002
        // appears, and the subscribe count rises by exactly one.
        UserRepository.userEmail = null
        klaviyo.subscribeToBackInStock("2001")
        UserRepository.userEmail = "jane@shop.example"
        klaviyo.subscribeToBackInStock("2002")
        // Both lists grow asynchronously, so the test waits for both before comparing.
        idleUntil { server.klaviyoEvents.size > events && server.backInStockSubscriptions.size > subscriptions }
        assertEquals(listOf(mapOf("token" to "klaviyo-public-key", "event" to "Logged In",
            "customer_properties" to mapOf("\$email" to "jane@shop.example"),
            "properties" to mapOf("app_id" to "WrtfFKDUNp", "platform" to "android", "n" to "1"))), server.klaviyoEvents.drop(events))
        assertEquals(listOf(mapOf("email" to "jane@shop.example", "variant" to "2002", "platform" to "shopify", "source" to "klaviyo")),
            server.backInStockSubscriptions.drop(subscriptions))
        assertEquals(before + 1, calls())
        // Cleared so the email set here does not reach later tests.
        UserRepository.userEmail = null
    }
}
