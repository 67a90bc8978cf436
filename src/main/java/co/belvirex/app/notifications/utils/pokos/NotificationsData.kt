/*
 * Wraps the list that the view model posts to the screen.
 */
package co.belvirex.app.notifications.utils.pokos

import co.belvirex.app.notifications.model.Notification

data class NotificationsData(val notifications: List<Notification>)
