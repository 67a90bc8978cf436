/*
 * Tests the notifications screen and its two data sources. show() hosts NotificationsFragment in a
 * bare FragmentActivity, and the h2000dp qualifier gives the list room to lay out all four backend
 * notifications at once, so every row is a child view that can be read and clicked. The data
 * sources are then called directly: the backend one must return the same four titles, and the
 * Sailthru one fails until its static initialised flag and the enabled preference are set.
 */
package co.belvirex.app.notifications

import android.view.View
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import co.belvirex.app.R
import co.belvirex.app.awaitMain
import co.belvirex.app.backend
import co.belvirex.app.idleUntil
import co.belvirex.app.notifications.modules.NotificationsFragment
import co.belvirex.app.notifications.utils.datasources.BelvirexNotificationDataSource
import co.belvirex.app.notifications.utils.datasources.SailthruNotificationDataSource
import co.belvirex.app.startApp
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.sailthru.Sailthru
import co.belvirex.app.utils.sealeds.exceptions.FeatureException
import com.sailthru.mobile.sdk.MessageStream
import com.sailthru.mobile.sdk.model.Message
import com.shopify.buy3.Storefront
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Instant

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class NotificationsTest {
    /**
     * Titles, in display order, of the notifications the test backend returns for the default app
     * id.
     */
    private val titles = listOf("New in: Classic Tee", "Sale", "Back in stock", "Your cart")

    @Before fun setUp() { startApp() }

    private fun show(): Pair<FragmentActivity, View> {
        val a = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val f = NotificationsFragment()
        // commitNow makes the fragment's view exist before requireView() is called.
        a.supportFragmentManager.beginTransaction().add(android.R.id.content, f).commitNow()
        return a to f.requireView()
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun screenListsTheBackendsNotificationsAndOpensWhatEachNames() {
        val (a, v) = show()
        val list = v.findViewById<RecyclerView>(R.id.recyclerView)
        // Rows appear after an asynchronous load, and four children means every notification is
        // bound.
        idleUntil { list.childCount == 4 }
        assertEquals(View.GONE, v.findViewById<View>(R.id.progressIndicator).visibility)
        assertEquals(titles, (0..3).map { list.getChildAt(it).text(R.id.titleTextView) })
        assertEquals("Our bestseller is back.", list.getChildAt(0).text(R.id.textTextView))
        assertTrue(list.getChildAt(0).text(R.id.dateTextView).isNotEmpty())
        assertEquals(View.GONE, v.findViewById<View>(R.id.emptyStateView).visibility)
        // Each row click starts one activity. Its intent is taken right after that click, so each
        // intent maps to its row.
        val started = (0..3).map { list.getChildAt(it).performClick(); shadowOf(a).nextStartedActivity }
        // Rows 0 and 2 open product details, row 1 a collection and row 3 the cart. The extras
        // checked below carry the resolved Storefront objects.
        assertEquals(listOf("productdetails.ProductDetailsActivity", "collection.CollectionActivity",
            "productdetails.ProductDetailsActivity", "cart.CartActivity"), started.map { it.component!!.className.removePrefix("co.belvirex.app.") })
        assertEquals("Classic Tee", (started[0].getSerializableExtra("product") as Storefront.Product).title)
        assertEquals("Sale", (started[1].getSerializableExtra("collection") as Storefront.Collection).title)
        assertEquals("Sale", started[1].getStringExtra("title"))
        assertEquals("Denim Jacket", (started[2].getSerializableExtra("product") as Storefront.Product).title)
        assertEquals("2005", started[2].getStringExtra("variant_id"))
    }

    @Test
    fun emptyStateForNoNotificationsAndErrorDialogWhenTheBackendFails() {
        // An app id for which the backend has no notifications, so the empty state is shown. The
        // default id is restored before the failure case.
        PreferencesHelper.instance.appId = "NoNotificationsApp"
        val empty = show().second.findViewById<View>(R.id.emptyStateView)
        idleUntil { empty.visibility == View.VISIBLE }
        PreferencesHelper.instance.appId = "WrtfFKDUNp"
        // finally makes the backend reachable again even if the dialog never appears and idleUntil
        // fails.
        backend().unreachable = true
        try {
            val a = show().first
            idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
            assertEquals(a.getString(R.string.notifications_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message)
        } finally { backend().unreachable = false }
    }

    @Test
    fun sourcesKeepLiveWellFormedNotificationsAndSailthruNeedsItsSdk() {
        val fetched = awaitMain { BelvirexNotificationDataSource.fetchNotifications() }
        assertEquals(titles, fetched.map { it.title })
        assertEquals(Instant.parse("2024-06-10T09:00:00Z"), fetched[0].createdAt!!.toInstant())
        // With Sailthru not initialised, the source fails with LoadNotificationException rather
        // than returning an empty list.
        assertTrue(runCatching { awaitMain { SailthruNotificationDataSource.fetchNotifications() } }.exceptionOrNull() is FeatureException.LoadNotificationException)
        val initialised = Sailthru::class.java.getDeclaredField("hasInitializedSailthru").apply { isAccessible = true }
        // The custom attributes map to productId and, through showCart = "true", to
        // showCartOnClick.
        MessageStream.messages += Message("m1", "Hi", "Look", customAttributes = mapOf("product_id" to "1001", "showCart" to "true"))
        try {
            initialised.set(null, true)
            PreferencesHelper.instance.isSailthruEnabled = true
            val n = awaitMain { SailthruNotificationDataSource.fetchNotifications() }.single()
            assertEquals(listOf("Hi", "Look", "1001", true, true), listOf(n.title, n.text, n.productId, n.isLive, n.showCartOnClick))
        } finally {
            // Undone in finally so the flag, the preference and the message list do not reach
            // other tests.
            initialised.set(null, false); PreferencesHelper.instance.isSailthruEnabled = false; MessageStream.messages.clear()
        }
    }
}
