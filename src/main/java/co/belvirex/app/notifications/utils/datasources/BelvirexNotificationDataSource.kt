/*
 * Fetches notifications from the mobile_getNotifications Parse cloud function. The callback
 * overload does the work, and the suspend overload wraps it through SuspendAsyncHelper. Each
 * returned ParseObject is turned into a Notification with one shared Gson instance that is built
 * on first use.
 */
package co.belvirex.app.notifications.utils.datasources

import co.belvirex.app.BuildConfig
import co.belvirex.app.notifications.model.Notification
import co.belvirex.app.utils.extensions.getIfNotBlank
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.parse.ParseObject
import org.json.JSONObject

object BelvirexNotificationDataSource : NotificationDataSourceInterface {

    /**
     * This pattern matches the text that java.util.Date.toString produces, and Gson uses it for
     * date fields in the notification data.
     */
    private const val NOTIFICATION_DATE_FORMAT = "EEE MMM dd HH:mm:ss z yyyy"

    private val gson: Gson by lazy {
        GsonBuilder()
            .setDateFormat(NOTIFICATION_DATE_FORMAT)
            .create()
    }

    /**
     * Only one callback runs: failure receives the Parse exception, and otherwise success receives
     * the parsed list.
     */
    override fun fetchNotifications(success: (notifications: List<Notification>) -> Unit, failure: (error: Throwable) -> Unit) {

        // Set the parameters
        val params = mapOf(
            "appId" to PreferencesHelper.instance.appId.getIfNotBlank {
                // appId is the stored preference passed through getIfNotBlank, with
                // BuildConfig.APP_ID given as its lambda.
                BuildConfig.APP_ID
            }
        )

        // Call a cloud function
        ParseCloud.callFunctionInBackground("mobile_getNotifications", params,
            FunctionCallback<ArrayList<ParseObject>> { result, exception ->
                if (exception != null) failure(exception) else success(parseNotifications(result))
            })
    }

    override suspend fun fetchNotifications(): List<Notification> {
        return SuspendAsyncHelper.runAsSuspendAsync<List<Notification>> { success, failure ->
            fetchNotifications(success, failure)
        }
    }

    /**
     * Parse the notification objects
     *
     * @param data list of parse objects
     * @return list of parsed notification
     */
    private fun parseNotifications(data: ArrayList<ParseObject>): List<Notification> =
        data.run {
            map {
                // Each object is parsed on its own. Its data map is written out as a JSON string,
                // read by Gson, and given the object's createdAt.
                try {
                    val dataString = it.getMap<Any>("data")?.run {
                        JSONObject(this).toString()
                    }
                    gson.fromJson(dataString, Notification::class.java).apply {
                        createdAt = it.createdAt
                    }
                } catch (exception: Exception) {
                    // An exception marks that one entry as unreadable, so filterNotNull drops it
                    // without failing the whole list. The filter after it keeps only entries whose
                    // isLive is exactly true.
                    null
                }
            }
                .filterNotNull()
                .filter { it.isLive == true }
        }
}
