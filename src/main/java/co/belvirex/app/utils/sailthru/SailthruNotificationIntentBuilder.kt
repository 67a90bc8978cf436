package co.belvirex.app.utils.sailthru

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Bundle
import co.belvirex.app.modules.SailthruNotificationHandlerActivity
import com.sailthru.mobile.sdk.interfaces.ContentIntentBuilder

/**
 * Builds the intent a tapped Sailthru notification opens: the handler activity, carrying the
 * notification's payload as extras.
 */
object SailthruNotificationIntentBuilder : ContentIntentBuilder {

    override fun build(context: Context, bundle: Bundle?): PendingIntent? {
        val intent = Intent(context, SailthruNotificationHandlerActivity::class.java).apply {
            bundle?.let { putExtras(it) }
        }
        // A distinct request code per payload keeps one notification's extras from replacing
        // another's.
        return PendingIntent.getActivity(
            context,
            bundle?.toString()?.hashCode() ?: 0,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
    }
}
