// Stand-in for the Sailthru Mobile SDK's SailthruMobile (com.sailthru.mobile.sdk), which no
// package registry serves. Only the members the app calls; it keeps what it is given locally
// instead of talking to Sailthru.
package com.sailthru.mobile.sdk

import android.content.Context
import android.net.Uri
import android.util.Base64
import com.google.firebase.messaging.RemoteMessage
import com.sailthru.mobile.sdk.model.Purchase
import org.json.JSONObject

class SailthruMobile {

    /**
     * Result callback of the SDK's asynchronous calls.
     */
    interface SailthruMobileHandler<T> {
        fun onSuccess(value: T?)
        fun onFailure(error: Error)
    }

    class LoggedEvent(val name: String, val attributes: JSONObject?)

    companion object {
        // The SDK keeps one engine per process: every instance shares this state.
        var appKey: String? = null
            private set
        var context: Context? = null
            private set
        var notificationConfig: NotificationConfig? = null
            private set
        var deviceToken: String? = null
            private set
        var userEmail: String? = null
            private set
        val events = mutableListOf<LoggedEvent>()
        val purchases = mutableListOf<Purchase>()
        val abandonedCarts = mutableListOf<Purchase>()
        val handledNotifications = mutableListOf<Map<String, String>>()

        fun reset() {
            appKey = null
            context = null
            notificationConfig = null
            deviceToken = null
            userEmail = null
            listOf(events, purchases, abandonedCarts, handledNotifications).forEach { it.clear() }
        }
    }

    val isEngineStarted: Boolean
        get() = appKey != null

    fun startEngine(context: Context, appKey: String) {
        require(appKey.isNotBlank()) { "The Sailthru app key must not be blank" }
        Companion.context = context.applicationContext
        Companion.appKey = appKey
    }

    fun setNotificationConfig(config: NotificationConfig) {
        notificationConfig = config
    }

    fun handleNotification(remoteMessage: RemoteMessage) {
        handledNotifications.add(remoteMessage.data.toMap())
    }

    fun setDeviceToken(token: String?) {
        deviceToken = token
    }

    fun logEvent(value: String, customAttributes: JSONObject?) {
        events.add(LoggedEvent(value, customAttributes))
    }

    fun setUserEmail(userEmail: String?, handler: SailthruMobileHandler<Void>?) {
        Companion.userEmail = userEmail
        handler?.onSuccess(null)
    }

    fun logPurchase(purchase: Purchase, handler: SailthruMobileHandler<Void>?) = record(purchases, purchase, handler)

    fun logAbandonedCart(purchase: Purchase, handler: SailthruMobileHandler<Void>?) = record(abandonedCarts, purchase, handler)

    private fun record(list: MutableList<Purchase>, purchase: Purchase, handler: SailthruMobileHandler<Void>?) {
        if (purchase.items.isEmpty()) {
            handler?.onFailure(Error("A purchase needs at least one item"))
        } else {
            list.add(purchase)
            handler?.onSuccess(null)
        }
    }

    /**
     * Sailthru tracking links carry the target URL Base64-encoded in one path segment; that URL is
     * returned (and the click reported to the handler). Other links are returned unchanged.
     */
    fun handleSailthruLink(uri: Uri, handler: SailthruMobileHandler<Void>?): Uri {
        val target = uri.pathSegments.firstNotNullOfOrNull { segment ->
            try {
                String(Base64.decode(segment, Base64.URL_SAFE), Charsets.UTF_8)
                    .takeIf { it.startsWith("http://") || it.startsWith("https://") }
            } catch (e: IllegalArgumentException) {
                null
            }
        }
        handler?.onSuccess(null)
        return target?.let(Uri::parse) ?: uri
    }
}
