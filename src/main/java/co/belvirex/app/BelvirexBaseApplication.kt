/*
 * Android application class that, on process start, stores itself as a singleton reachable through
 * getInstance, initializes Sailthru, then starts Bugsnag with app metadata added to each error
 * report. Low-memory callbacks go to Glide so its memory cache shrinks, and Talkable is set up
 * only when setupTalkable is called.
 */
package co.belvirex.app

import android.app.Application
import co.belvirex.app.utils.repositories.appswitch.AppSwitchRepository
import co.belvirex.app.utils.sailthru.Sailthru
import com.bugsnag.android.Bugsnag
import com.bugsnag.android.Configuration
import com.bumptech.glide.Glide
import com.talkable.sdk.Talkable

class BelvirexBaseApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Runs before the setup calls so getInstance already works; reading the instance before
        // onCreate throws UninitializedPropertyAccessException.
        setInstance(this)
        setupSailthru()
        setupBugsnag()
    }

    fun setupTalkable() {
        Talkable.initialize(this)
    }

    private fun setupSailthru() {
        Sailthru.init()
    }

    private fun setupBugsnag() {
        val configuration = Configuration.load(this)

        // Invoked for every error before it is sent; returning true keeps the report rather than
        // discarding it.
        configuration.addOnError {
            it.addMetadata("Belvirex App", "appId", AppSwitchRepository.getCurrentAppId())
            it.addMetadata("Belvirex App", "name", getString(R.string.app_name))
            it.addMetadata("Belvirex App", "internalVersion", "Panama 1.0.0")
            it.addMetadata("Belvirex App", "appStoreVersion", "4.0 (129)")
            true
        }
        configuration.appVersion = "3.0.0"
        configuration.versionCode = 150
        // Stack frames from these packages are marked as in-project in reports.
        configuration.projectPackages = setOf("co.belvirex.app", "com.belvirex.tracker", "co.belvirex.app.id_WrtfFKDUNp")

        Bugsnag.start(this, configuration)
    }

    override fun onLowMemory() {
        super.onLowMemory()
        Glide.get(this).clearMemory()
    }

    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        Glide.get(this).trimMemory(level)

    }

    companion object {
        private lateinit var instance: BelvirexBaseApplication

        private fun setInstance(instance: BelvirexBaseApplication) {
            this.instance = instance
        }

        fun getInstance():BelvirexBaseApplication {
            return instance
        }
    }
}
