/*
 * Shows the notifications in a RecyclerView and passes a tapped row's notification to the click
 * listener. setNotificationsData replaces the whole list. Each row binds its title, text and date
 * through ItemNotificationBinding.
 */
package co.belvirex.app.notifications.utils.adapters

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.notifications.databinding.ItemNotificationBinding
import co.belvirex.app.notifications.model.Notification
import co.belvirex.app.notifications.utils.listeners.NotificationClickListener
import co.belvirex.app.notifications.utils.pokos.NotificationsData
import co.belvirex.app.utils.extensions.setVisible
import java.text.DateFormat

class NotificationAdapter(
    private val listener: NotificationClickListener
) : RecyclerView.Adapter<NotificationAdapter.NotificationViewHolder>() {

    private var notifications: List<Notification> = emptyList()

    fun setNotificationsData(notificationsData: NotificationsData) {
        notifications = notificationsData.notifications
        // Redraws every row, since the new list is not diffed against the old one.
        notifyDataSetChanged()
    }

    override fun onAttachedToRecyclerView(recyclerView: RecyclerView) {
        super.onAttachedToRecyclerView(recyclerView)
        // The layout names no layout manager, so a vertical list is the default.
        if (recyclerView.layoutManager == null) {
            recyclerView.layoutManager = LinearLayoutManager(recyclerView.context)
        }
    }

    /**
     * Inflated against the parent without attaching, because RecyclerView adds the row view
     * itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotificationViewHolder =
        NotificationViewHolder(ItemNotificationBinding.inflate(LayoutInflater.from(parent.context), parent, false))

    override fun onBindViewHolder(holder: NotificationViewHolder, position: Int) {
        holder.bind(notifications[position], listener)
    }

    override fun getItemCount(): Int = notifications.size

    class NotificationViewHolder(private val binding: ItemNotificationBinding) : RecyclerView.ViewHolder(binding.root) {

        fun bind(notification: Notification, listener: NotificationClickListener) = with(binding) {
            titleTextView.text = notification.title.orEmpty()
            textTextView.text = notification.text.orEmpty()
            // Text that is null, empty or only whitespace passes false here, so such a row shows
            // only the title and date.
            textTextView.setVisible(!notification.text.isNullOrBlank())
            val date = notification.displayDate
            // displayDate falls back to createdAt. The text is formatted in the default locale as
            // a medium date with a short time, and a new DateFormat is created for each bind.
            dateTextView.text = date?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(it) }.orEmpty()
            dateTextView.setVisible(date != null)
            // Hands over the Notification held in the list, including any product, variant or
            // collection already set on it.
            root.setOnClickListener { listener.onNotificationClicked(notification) }
        }
    }
}
