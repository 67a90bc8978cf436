package co.belvirex.app

import co.belvirex.app.modules.splash.SplashActivity
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun splashLaunchesFromTheManifestAfterTheApplicationStarted() {
        val application = RuntimeEnvironment.getApplication() as BelvirexBaseApplication
        assertSame(application, BelvirexBaseApplication.getInstance())

        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertSame(application, splash.application)
        assertTrue(splash.packageManager.queryIntentActivities(
            splash.packageManager.getLaunchIntentForPackage(application.packageName)!!, 0
        ).any { it.activityInfo.name == SplashActivity::class.java.name })
    }
}
