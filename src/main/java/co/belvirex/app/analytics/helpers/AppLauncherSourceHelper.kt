package co.belvirex.app.analytics.helpers

import android.content.Intent
import co.belvirex.app.analytics.enums.AppLauncherSourceType
import co.belvirex.app.utils.helpers.NotificationPayloadHelper

object AppLauncherSourceHelper : AppLauncherSourceHelperInterface {

    /**
     * Extras that only a push notification puts in the launching intent.
     */
    private val notificationKeys = setOf(
        NotificationPayloadHelper.PRODUCT_ID,
        NotificationPayloadHelper.VARIANT_ID,
        NotificationPayloadHelper.COLLECTION_ID,
        NotificationPayloadHelper.SHOW_CART,
        "google.message_id"
    )

    /**
     * A data URI means a deep link, notification extras a notification, anything else a direct
     * start.
     */
    override fun getSource(intent: Intent): AppLauncherSourceType = when {
        intent.data != null -> AppLauncherSourceType.DEEP_LINK
        intent.extras?.keySet()?.any { it in notificationKeys } == true -> AppLauncherSourceType.NOTIFICATION
        else -> AppLauncherSourceType.DIRECT
    }
}
