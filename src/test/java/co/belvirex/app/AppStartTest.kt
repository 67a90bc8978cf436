/*
 * Checks, in one Robolectric test, three things about the application: it registers itself as the
 * singleton, it attaches app id and name metadata to Bugsnag reports, and it forwards trim and
 * low-memory callbacks to Glide's memory cache.
 */
package co.belvirex.app

import co.belvirex.app.modules.splash.SplashActivity
import co.belvirex.app.utils.dataSources.parse.ConfigDataSource
import com.bugsnag.android.Bugsnag
import com.bumptech.glide.Glide
import com.bumptech.glide.GlideBuilder
import com.bumptech.glide.load.engine.cache.LruResourceCache
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AppStartTest {

    @Test
    fun applicationStartsBugsnagWithAppMetadataAndPassesMemoryCallsToGlide() {
        backend()
        val application = RuntimeEnvironment.getApplication() as BelvirexBaseApplication
        assertSame(application, BelvirexBaseApplication.getInstance())
        assertSame(application, Robolectric.buildActivity(SplashActivity::class.java).setup().get().application)

        var metadata: Map<String, Any?>? = null
        // The callback returns false, so the report is only inspected and never sent.
        Bugsnag.notify(RuntimeException("test")) { metadata = it.getMetadata("Belvirex App"); false }
        assertEquals(ConfigDataSource.appId, metadata!!["appId"])
        assertEquals(application.getString(R.string.app_name), metadata!!["name"])

        val calls = mutableListOf<String>()
        // A cache that records calls instead of freeing memory shows which callbacks reach Glide.
        Glide.init(application, GlideBuilder().setMemoryCache(object : LruResourceCache(1024) {
            override fun trimMemory(level: Int) { calls += "trim $level" }
            override fun clearMemory() { calls += "clear" }
        }))
        // Glide registers its own component callbacks. Unregistering them leaves only the
        // application's forwarding, so each call is recorded once.
        application.unregisterComponentCallbacks(Glide.get(application))
        application.onTrimMemory(40)
        application.onLowMemory()
        assertEquals(listOf("trim 40", "clear"), calls)
    }
}
