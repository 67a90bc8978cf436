// Stand-in for the Sailthru Mobile SDK's content intent builder interface, which no package
// registry serves.
package com.sailthru.mobile.sdk.interfaces

import android.app.PendingIntent
import android.content.Context
import android.os.Bundle

/**
 * Builds the intent a tapped notification opens, from the notification's payload.
 */
interface ContentIntentBuilder {
    fun build(context: Context, bundle: Bundle?): PendingIntent?
}
