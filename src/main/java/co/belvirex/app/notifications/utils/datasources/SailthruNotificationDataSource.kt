/*
 * Loads notifications from the Sailthru message inbox and maps each message with
 * Notification.fromSailthruMessage. The suspend overload wraps the callback one through
 * SuspendAsyncHelper. isEnabled reads the integration setting and is not checked by either fetch.
 */
package co.belvirex.app.notifications.utils.datasources

import co.belvirex.app.notifications.model.Notification
import co.belvirex.app.utils.enums.IntegrationsValues
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import co.belvirex.app.utils.sailthru.Sailthru
import co.belvirex.app.utils.sealeds.exceptions.FeatureException

object SailthruNotificationDataSource : NotificationDataSourceInterface {

    /**
     * Check if the data source is enabled
     *
     * @return boolean
     */
    fun isEnabled(): Boolean {
        // A missing integration entry counts as disabled, and so does an enabled flag that is not
        // true.
        return IntegrationsValues.getIntegration(IntegrationsValues.SAILTHRU)?.enabled == true
    }

    override fun fetchNotifications(success: (notifications: List<Notification>) -> Unit, failure: (error: Throwable) -> Unit) {
        // When there is no Sailthru instance, the call fails with LoadNotificationException
        // instead of never answering.
        if (Sailthru.getInstance() == null) {
            failure(FeatureException.LoadNotificationException())
            return
        }

        // Errors from getMessages go straight to failure.
        Sailthru.getInstance()?.getMessages({ success(it.map(Notification::fromSailthruMessage)) }, failure)
    }

    override suspend fun fetchNotifications(): List<Notification> {
        return SuspendAsyncHelper.runAsSuspendAsync<List<Notification>> { success, failure ->
            fetchNotifications(success, failure)
        }
    }

}
