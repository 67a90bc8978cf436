// Stand-in for the Sailthru Mobile SDK's NotificationConfig (com.sailthru.mobile.sdk), which no
// package registry serves. Keeps the notification settings it is given.
package com.sailthru.mobile.sdk

import android.content.Intent
import com.sailthru.mobile.sdk.interfaces.ContentIntentBuilder

class NotificationConfig {

    var defaultContentIntent: Intent? = null
        private set
    var defaultContentIntentRequestCode: Int = 0
        private set
    var defaultContentIntentFlags: Int = 0
        private set
    var contentIntentBuilder: ContentIntentBuilder? = null
        private set

    fun setDefaultContentIntent(intent: Intent, requestCode: Int, flags: Int) {
        defaultContentIntent = intent
        defaultContentIntentRequestCode = requestCode
        defaultContentIntentFlags = flags
    }

    fun setContentIntentBuilder(builder: ContentIntentBuilder) {
        contentIntentBuilder = builder
    }
}
