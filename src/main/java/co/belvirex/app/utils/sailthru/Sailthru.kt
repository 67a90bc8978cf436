/*
 * Wraps the Sailthru Mobile SDK and two Sailthru REST calls behind a lazily created singleton.
 * init must run first: it starts the SDK with the application context, sets up notification
 * intents and marks the SDK as initialized. enableSailthru copies the integration's enabled flag
 * into preferences, and getInstance returns an object only when both steps have happened. Instance
 * methods reach the SDK through the shared companion handle with safe calls, so they do nothing
 * while that handle is null. logCollectionViewed and subscribeToBIS each build a Retrofit client
 * and hand the call to runService.
 */
package co.belvirex.app.utils.sailthru

import android.app.PendingIntent
import android.content.Intent
import android.net.Uri

import co.belvirex.app.BelvirexBaseApplication
import co.belvirex.app.models.sailthru.CollectionViewUserData
import co.belvirex.app.models.sailthru.CollectionViewUserVars
import co.belvirex.app.models.sailthru.SubscribeToBisSailthruRequest
import co.belvirex.app.models.settings.integrations.Integration
import co.belvirex.app.modules.SailthruNotificationHandlerActivity
import co.belvirex.app.utils.apiservices.SailthruService
import co.belvirex.app.utils.enums.IntegrationsValues
import co.belvirex.app.utils.helpers.Md5Helper
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.RetrofitHelper
import co.belvirex.app.utils.helpers.runService
import co.belvirex.app.utils.listeners.CarnivalHandlerListener

import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.sailthru.mobile.sdk.MessageStream
import com.sailthru.mobile.sdk.NotificationConfig
import com.sailthru.mobile.sdk.SailthruMobile
import com.sailthru.mobile.sdk.model.Message
import com.sailthru.mobile.sdk.model.Purchase

import okhttp3.MediaType
import okhttp3.RequestBody

import org.json.JSONObject

/**
 * Wrapper around the Sailthru Mobile SDK and the Sailthru API.
 */
class Sailthru private constructor() {

    companion object {
        /**
         * Shared SDK handle, assigned only in init and read by every instance method.
         */
        private var sailthruMobile: SailthruMobile? = null
        private var instance : Sailthru? = null
        /**
         * Gate read by getInstance; it becomes true only at the end of init.
         */
        private var hasInitializedSailthru: Boolean = false

        /**
         * Sailthru integration settings
         */
        private val integration : Integration?
            get() = IntegrationsValues.getIntegration(IntegrationsValues.SAILTHRU)

        private fun getHasSetDeviceToken(): Boolean {
            return PreferencesHelper.instance.hasSetSailthruDeviceToken
        }

        /**
         * The flag lives in preferences so it outlasts the process; setDeviceToken sets it to
         * true.
         */
        private fun setHasSetDeviceToken(hasSetDeviceToken : Boolean) {
            PreferencesHelper.instance.hasSetSailthruDeviceToken = hasSetDeviceToken;
        }



        private fun setInstance(instanceObject: Sailthru?) {
            instance = instanceObject
        }

        /**
         * Returns the shared instance, or null when Sailthru is not initialized or not enabled.
         *
         * @return [Sailthru]
         */
        fun getInstance(): Sailthru? {
            // Both conditions are checked on every call, so turning Sailthru off in preferences
            // makes later calls return null even though a cached instance exists.
            if (!hasInitializedSailthru || !PreferencesHelper.instance.isSailthruEnabled) return null

            if (instance == null) {
                instance = Sailthru()
            }
            return instance
        }

        fun init() {
            // Nothing is started while the app key is empty
            val appKey = ""
            if (appKey.isEmpty()) return
            sailthruMobile = SailthruMobile()
            // Starts the engine with the application object rather than an activity context.
            sailthruMobile?.startEngine(BelvirexBaseApplication.getInstance(), appKey)
            val config = NotificationConfig()
            // Notifications without a custom intent open SailthruNotificationHandlerActivity;
            // request code 0 with FLAG_UPDATE_CURRENT makes a new PendingIntent replace the extras
            // of an existing one.
            config.setDefaultContentIntent(Intent(BelvirexBaseApplication.getInstance(), SailthruNotificationHandlerActivity::class.java),
                0,
                PendingIntent.FLAG_UPDATE_CURRENT)
            // Per-notification content intents come from SailthruNotificationIntentBuilder.
            config.setContentIntentBuilder(SailthruNotificationIntentBuilder)
            sailthruMobile?.setNotificationConfig(config)
            // Set last, so getInstance hands out nothing until the engine and notification config
            // are in place.
            hasInitializedSailthru = true
        }

        fun enableSailthru(){
            // A missing integration counts as disabled, because null == true is false.
            PreferencesHelper.instance.isSailthruEnabled = integration?.enabled == true
        }
    }

    /**
     * Pass-through to Sailthru SDK functions
     */
    fun handleNotification(remoteMessage: RemoteMessage?) {
        // Null messages are dropped instead of passed to the SDK.
        if (remoteMessage == null) return
        sailthruMobile?.handleNotification(remoteMessage)
    }

    fun setDeviceToken(token: String?) {
        sailthruMobile?.setDeviceToken(token)
        // The flag is stored even when the SDK handle is null and the token went nowhere.
        setHasSetDeviceToken(true)
    }

    fun logEvent(value: String?, customAttributes: JSONObject?) {
        if (value == null) return
        sailthruMobile?.logEvent(value,customAttributes)
    }

    fun getMessages(success: (messages: ArrayList<Message>) -> Unit,
                    failure: (error: Error) -> Unit) {
        // A new MessageStream is created on every call, and the unread count from the handler is
        // discarded.
        val messageStream = MessageStream()
        messageStream.getMessages(object : MessageStream.MessagesHandler {
            override fun onSuccess(messages: ArrayList<Message>, unreadCount: Int) {
                success(messages)
            }

            override fun onFailure(error: Error) {
                failure(error)
            }
        })
    }


    /**
     * Sets the user Email
     */
    fun setUserEmail(userEmail: String){
        sailthruMobile?.setUserEmail(userEmail,
            CarnivalHandlerListener()
        )
    }

    /**
     * Logs abandoned cart
     */
    fun logAbandonedCart(purchase: Purchase){
        sailthruMobile?.logAbandonedCart(purchase, CarnivalHandlerListener())
    }

    /**
     * Logs a purchase
     */
    fun logPurchase(purchase: Purchase) {
        // No result handler is passed here, unlike logAbandonedCart, so the outcome is not
        // reported.
        sailthruMobile?.logPurchase(purchase, null)
    }

    /**
     * Handles Sailthru universal link
     */
    fun handleSailthruLink(uri: Uri): Uri? {
        // Returns null when the SDK was never started.
        return sailthruMobile?.handleSailthruLink(uri, null)
    }

    /**
     * Logs collection viewed to the Sailthru API
     */
    fun logCollectionViewed(email: String, collectionTitle: String, collectionId: String){
        // The JSON is built first because it feeds both the signature and the user-vars part.
        val jsonCollectionViewUserVars = getCollectionViewUserVarsJson(email, collectionTitle, collectionId)
        // Nothing is sent while the API key is empty
        val key = ""
        if(key.isBlank()) return
        // Without a signature the request is not sent.
        val hash = getCollectionViewedHash(jsonCollectionViewUserVars) ?: return
        val client =
            RetrofitHelper.createClient(IntegrationsValues.SAILTHRU.url)
        val apiService:SailthruService =
            client.create(SailthruService::class.java)

        // The request carries four text/plain parts: the key, the signature, the format "json" and
        // the user-vars JSON.
        val requestBody: RequestBody = getRequestBody(key)
        val requestSig: RequestBody = getRequestBody(hash)
        val requestFormat: RequestBody = getRequestBody("json")
        val requestUserVars: RequestBody = getRequestBody(jsonCollectionViewUserVars)

        runService(
            apiService.logCollectionViewed(
                requestBody,
                requestSig,
                requestFormat,
                requestUserVars)
        )
    }

    /**
     * Subscribes the email to back-in-stock alerts for one variant, on the fixed list
     * "BIS_PDP_Android", with an empty phone and isSubscribed set to true.
     */
    fun subscribeToBIS(variantId: String, userEmail: String) {
        // Nothing is sent while the customer id is empty
        val key = ""
        if(key.isEmpty()) return
        // The client is created with null as its second argument and "X-Authorization" as its
        // third.
        val client = RetrofitHelper.createClient("https://bis-api.example/", null, "X-Authorization")
        val apiService:SailthruService =
            client.create(SailthruService::class.java)
        runService(
            apiService.subscribeToBIS(
                SubscribeToBisSailthruRequest(
                    customer_id = key,
                    email = userEmail,
                    isSubscribed = true,
                    phone = "",
                    variantId = variantId,
                    list = "BIS_PDP_Android"
                )
            )
        )
    }

    private fun getCollectionViewUserVarsJson(email: String, collectionTitle: String, collectionId: String): String {
        val userVars = CollectionViewUserData(
            email, CollectionViewUserVars(collectionTitle, collectionId)
        )
        // The signature is computed over this exact string, so any change to field order or naming
        // changes the hash.
        return Gson().toJson(userVars)
    }

    private fun getCollectionViewedHash(userVarsJson: String): String? {
        val apiKey = ""
        if(apiKey.isBlank()) return null
        val apiSecret = ""
        if(apiSecret.isBlank()) return null

        // Key, secret, the literal "json" and the user-vars JSON are joined with no separators;
        // for example key "k", secret "s" and vars "{}" give MD5 of "ksjson{}".
        val str = "$apiKey$apiSecret" + "json" + userVarsJson
        return Md5Helper.getMD5HashString(str)
    }

    private fun getRequestBody(paramString: String): RequestBody {
        // Each form field is sent as a plain-text request body.
        return RequestBody.create(MediaType.parse("text/plain"), paramString)
    }
}
