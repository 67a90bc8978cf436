/*
 * Starts the splash screen, with an optional deep link taken from the "link" system property. It
 * waits until the splash opens another screen or shows a toast, then prints the backend
 * properties, the loaded configuration, the enabled integrations and where the app went.
 */
package co.belvirex.app

import android.content.Intent
import android.net.Uri
import co.belvirex.app.modules.splash.SplashActivity
import co.belvirex.app.utils.BelvirexConfiguration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * The start example: launches the app's launcher screen from the manifest against the stand-in
 * backend, with the deep link of -Dlink=... if given, and prints what the app did.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        println("Backend: ${backend().systemProperties()}")
        // Without -Dlink the splash gets an empty intent, as it would from a plain launch.
        val intent = System.getProperty("link")?.let { Intent(Intent.ACTION_VIEW, Uri.parse(it)) } ?: Intent()
        val splash = shadowOf(Robolectric.buildActivity(SplashActivity::class.java, intent).setup().get())
        // Waits for either outcome, so a failing start prints its toast text instead of timing
        // out.
        idleUntil { splash.peekNextStartedActivity() != null || ShadowToast.getLatestToast() != null }
        BelvirexConfiguration.app?.let { println("Configuration: app ${it.id} \"${it.name}\", store ${it.shopifyStore}, shop ${it.shopDomain}") }
        println("Integrations on: ${BelvirexConfiguration.app?.settings?.getIntegrations(com.google.gson.Gson())?.filter { it.enabled }?.map { it.name }}")
        val next = splash.nextStartedActivity
        println(if (next == null) "Toast: ${ShadowToast.getTextOfLatestToast()}"
            else "Routed to ${next.component?.className} with extras ${next.extras?.keySet()?.associateWith { next.extras?.get(it) }}")
    }
}
