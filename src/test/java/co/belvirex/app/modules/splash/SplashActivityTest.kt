/*
 * Tests how SplashActivity loads the app configuration from the test backend and picks the next
 * screen: onboarding on first launch, the main screen afterwards or on a currency-change reload,
 * and a no-internet toast when the backend cannot be reached. launch() builds the activity and
 * waits until it either starts another activity or shows a toast, so each test checks whichever
 * came first.
 */
package co.belvirex.app.modules.splash

import android.content.Intent
import android.net.Uri
import co.belvirex.app.R
import co.belvirex.app.analytics.enums.AppLauncherSourceType
import co.belvirex.app.backend
import co.belvirex.app.idleUntil
import co.belvirex.app.onboarding.OnboardingActivity
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.helpers.PreferencesHelper
import com.talkable.sdk.Talkable
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    private val prefs get() = PreferencesHelper.instance

    @Before
    fun setUp() {
        backend().unreachable = false
        // Set before each test, together with a reachable backend, so no test inherits another's
        // launch state.
        SplashViewModel.isLaunching = true
    }

    /**
     * peekNextStartedActivity leaves the started intent in place, so callers can still take it
     * with nextStartedActivity.
     */
    private fun launch(intent: Intent) = shadowOf(Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get())
        .also { splash -> idleUntil { splash.peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null } }

    @Test
    fun loadsTheConfigurationAndRoutesToOnboardingOnFirstLaunchThenToMain() {
        prefs.isFirstLaunch = true
        // The deep link names products/1001. It reaches onboarding as the full product gid and
        // marks the launch source as DEEP_LINK.
        val link = Uri.parse("https://shop.example/?af_deeplink=true&deep_link_value=products/1001")
        val onboarding = launch(Intent(Intent.ACTION_VIEW, link)).nextStartedActivity

        assertEquals(OnboardingActivity::class.java.name, onboarding.component!!.className)
        assertEquals("gid://shopify/Product/1001", onboarding.getStringExtra("product_id"))
        assertEquals("urbanplanet", BelvirexConfiguration.app!!.shopifyStore)
        assertEquals(AppLauncherSourceType.DEEP_LINK, prefs.appLauncherSourceType)
        // Loading the configuration also initialises Talkable, leaves Sailthru disabled and clears
        // the first-launch flag.
        assertTrue(Talkable.isInitialized)
        assertFalse(prefs.isSailthruEnabled || prefs.isFirstLaunch)

        // This second launch is no longer a first launch, so it goes to MainActivity with
        // collection_id passed on.
        val main = launch(Intent().putExtra("collection_id", "3002").putExtra("showCart", true)).nextStartedActivity
        assertEquals("co.belvirex.app.main.MainActivity", main.component!!.className)
        assertEquals("3002", main.getStringExtra("collection_id"))
        assertNull(main.getStringExtra("showCart"))
    }

    @Test
    fun unreachableBackendRetriesThenShowsTheNoInternetToast() {
        // With the backend unreachable, no activity is started, so launch() returns once the toast
        // appears.
        backend().unreachable = true
        val splash = launch(Intent())

        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_internet), ShadowToast.getTextOfLatestToast())
        assertNull(splash.nextStartedActivity)
    }

    @Test
    fun currencyChangeReloadRoutesWithoutStartUp() {
        prefs.isFirstLaunch = false
        // Cleared so the check below sees only this launch's requests: the reload must not fetch
        // the configuration again.
        backend().requests.clear()
        val main = launch(Intent().putExtra("isAppReloadingCurrencyChanged", true)).nextStartedActivity

        assertEquals("co.belvirex.app.main.MainActivity", main.component!!.className)
        assertFalse(backend().requests.any { "mobile_getAppConfiguration" in it })
    }
}
