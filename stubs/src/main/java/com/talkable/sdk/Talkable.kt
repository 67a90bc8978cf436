// Stand-in for the Talkable SDK (com.talkable.sdk), which no package registry serves. Only the
// members the app calls; it records them locally instead of talking to Talkable.
package com.talkable.sdk

import android.app.Activity
import android.content.Context

object Talkable {

    var isInitialized: Boolean = false
        private set

    /**
     * Class names of the activities an app open was tracked from, oldest first.
     */
    val trackedAppOpens = mutableListOf<String>()

    var context: Context? = null
        private set

    @JvmStatic
    fun initialize(context: Context) {
        this.context = context.applicationContext
        isInitialized = true
    }

    @JvmStatic
    fun trackAppOpen(activity: Activity) {
        trackedAppOpens.add(activity.javaClass.name)
    }
}
