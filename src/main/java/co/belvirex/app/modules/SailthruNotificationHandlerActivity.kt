package co.belvirex.app.modules

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import co.belvirex.app.modules.splash.SplashActivity

/**
 * Opened by a tapped Sailthru notification: hands the notification's extras and deep link on to
 * the splash screen, which routes them, and finishes.
 */
class SailthruNotificationHandlerActivity : Activity() {

    companion object {
        /**
         * Payload key under which Sailthru sends the notification's link.
         */
        const val SAILTHRU_LINK_KEY = "_u"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        startActivity(buildSplashIntent(intent))
        finish()
    }

    private fun buildSplashIntent(notificationIntent: Intent): Intent =
        Intent(this, SplashActivity::class.java).apply {
            notificationIntent.extras?.let { putExtras(it) }
            val link = notificationIntent.data
                ?: notificationIntent.getStringExtra(SAILTHRU_LINK_KEY)?.takeIf { it.isNotBlank() }?.let(Uri::parse)
            link?.let {
                action = Intent.ACTION_VIEW
                data = it
            }
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }
}
