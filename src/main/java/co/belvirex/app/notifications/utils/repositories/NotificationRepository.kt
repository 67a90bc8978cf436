/*
 * Sends each notification fetch to one of two data sources and also offers the fetch as a suspend
 * call. The source is picked from a flag that is read once, when the object is first used.
 */
package co.belvirex.app.notifications.utils.repositories

import co.belvirex.app.notifications.model.Notification
import co.belvirex.app.notifications.utils.datasources.NotificationDataSourceInterface
import co.belvirex.app.notifications.utils.datasources.SailthruNotificationDataSource
import co.belvirex.app.notifications.utils.datasources.BelvirexNotificationDataSource
import co.belvirex.app.utils.helpers.SuspendAsyncHelper

object NotificationRepository : NotificationRepositoryInterface {

    /**
     * This is read only once, at object initialisation, so a later change in the enabled state
     * will not switch the source for the rest of the process.
     */
    private val isSailthruEnabled = SailthruNotificationDataSource.isEnabled()

    private fun getDataSource(): NotificationDataSourceInterface {
        return if (isSailthruEnabled) {
            SailthruNotificationDataSource
        } else {
            BelvirexNotificationDataSource
        }
    }

    override fun fetchNotifications(
        success: (notifications: List<Notification>) -> Unit,
        failure: (e: Throwable) -> Unit
    ) {
        getDataSource().fetchNotifications(success, failure)
    }

    /**
     * The suspend form hands the success and failure callbacks from SuspendAsyncHelper to the
     * callback overload, so both forms use the same source.
     */
    override suspend fun fetchNotifications(): List<Notification> = SuspendAsyncHelper.runAsSuspendAsync {
            success, failure -> fetchNotifications(success, failure)
    }
}
