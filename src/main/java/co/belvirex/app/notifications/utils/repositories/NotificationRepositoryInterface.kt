/*
 * Declares notification fetching in two forms: with success and failure callbacks, or as a suspend
 * call that returns the list.
 */
package co.belvirex.app.notifications.utils.repositories

import co.belvirex.app.notifications.model.Notification

interface NotificationRepositoryInterface {
    fun fetchNotifications(success: (notifications: List<Notification>) -> Unit, failure: (e: Throwable) -> Unit)
    suspend fun fetchNotifications(): List<Notification>
}
