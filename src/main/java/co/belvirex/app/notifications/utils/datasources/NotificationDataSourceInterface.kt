/*
 * Declares callback and suspend ways to fetch the same list of notifications.
 */
package co.belvirex.app.notifications.utils.datasources

import co.belvirex.app.notifications.model.Notification

interface NotificationDataSourceInterface {

    fun fetchNotifications(success: (notifications: List<Notification>) -> Unit, failure: (error: Throwable) -> Unit)

    suspend fun fetchNotifications(): List<Notification>
}
