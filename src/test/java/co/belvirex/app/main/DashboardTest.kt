/*
 * Tests the dashboard: DashboardTabViewModel's block states, loading flags and product-click
 * events, the logging of failing block loads, and two block view holders that stay hidden until
 * their block has data. States posted to MutableLiveData are observed forever into plain lists,
 * and idleUntil waits for the asynchronous loads that follow init() or beginSync(). Recently
 * viewed items are stored in preferences before each test so the recent block has products to
 * load. The two top-level helpers are shared with other tests.
 */
package co.belvirex.app.main

import android.app.Activity
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.FrameLayout
import androidx.lifecycle.MutableLiveData
import co.belvirex.app.awaitMain
import co.belvirex.app.foursixty.utils.adapters.FourSixtyAdapter
import co.belvirex.app.foursixty.utils.listeners.FourSixtyListener
import co.belvirex.app.idleUntil
import co.belvirex.app.main.dashboard.DashboardTabViewModel
import co.belvirex.app.main.dashboard.viewholders.DashboardShoppableInstagramViewHolder
import co.belvirex.app.main.dashboard.viewholders.recentlyviewed.DashboardRecentlyViewedViewHolder
import co.belvirex.app.main.databinding.ItemDashboardRecentlyViewedBinding
import co.belvirex.app.main.databinding.ItemDashboardShoppableInstagramBinding
import co.belvirex.app.main.databinding.ItemFourSixtyViewAllBinding
import co.belvirex.app.main.databinding.ItemProductWithVariantBinding
import co.belvirex.app.main.utils.helpers.DashboardBlocksStateUpdater
import co.belvirex.app.main.utils.helpers.DashboardBlocksViewMapper
import co.belvirex.app.main.utils.pokos.DashboardBlocksState
import co.belvirex.app.main.utils.sealeds.DashboardBlocksPayload
import co.belvirex.app.models.RecentlyViewedItem
import co.belvirex.app.models.foursixty.FourSixtyProduct
import co.belvirex.app.models.settings.SettingsBlock
import co.belvirex.app.product
import co.belvirex.app.startApp
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.adapters.ProductWithVariantAdapter
import co.belvirex.app.utils.dataSources.shopify.helper.ShopifyHelper
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.listeners.ProductWithVariantIdListener
import co.belvirex.app.utils.pokos.ProductWithVariantId
import co.belvirex.utilities.LogInterface
import com.bumptech.glide.Glide
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper.idleMainLooper

/** The Storefront rejects the app (HTTP 401) while [block] runs. */
fun <T> withRejectedStorefront(block: () -> T): T = try {
    // Passing "rejected" to ShopifyHelper.setup for the current shop domain gives the 401
    // behaviour described above. startApp() in finally restores the normal set-up whether block
    // returns or throws.
    ShopifyHelper.setup(RuntimeEnvironment.getApplication(), BelvirexConfiguration.app!!.shopDomain!!, "rejected")
    block()
} finally { startApp() }

/**
 * Records only logError, and only its message, keeping a null message as null. Warnings and debug
 * lines are ignored.
 */
fun recorder(logged: MutableList<String?>) = object : LogInterface {
    override fun logError(tag: String, message: String?, throwable: Throwable?) { logged += message }
    override fun logWarning(tag: String, message: String) = Unit
    override fun logDebug(tag: String, message: String) = Unit
}

@RunWith(RobolectricTestRunner::class)
class DashboardTest {
    @Before fun start() {
        startApp()
        // Two recently viewed entries: product 1002 with variant 2005, and product 1004 with
        // variant 2008. The recent block loads these.
        PreferencesHelper.instance.recentlyViewedItems =
            listOf(RecentlyViewedItem("1002", "2005", 1), RecentlyViewedItem("1004", "2008", 2))
    }

    /**
     * observeForever needs no LifecycleOwner and must be called on the main thread, which is the
     * test thread here. Every posted state is appended in order.
     */
    private fun observe(live: MutableLiveData<DashboardBlocksState>) =
        mutableListOf<DashboardBlocksState>().also { l -> live.observeForever { l += it } }

    @Test fun dashboardPostsBlockStatesAndClickedProducts() {
        val vm = DashboardTabViewModel()
        val states = observe(vm.blocksStateLiveData)
        val loading = mutableListOf<Boolean>().also { l -> vm.loadingLiveData.observeForever { l += it } }
        // One Init state comes first, then one state per block as each of positions 0, 1 and 2
        // finishes loading, in any order. That is why the test waits for four states and compares
        // the positions as a set.
        vm.init(null); idleUntil { states.size == 4 }
        assertEquals(DashboardBlocksPayload.Init, states[0].actionPayload)
        assertEquals(setOf(0, 1, 2), states.drop(1).map { it.updatedPosition }.toSet())
        // The last state holds all three blocks in order: collections, recently viewed and
        // Instagram.
        val (collections, recent, instagram) = states.last().blocks
        assertEquals(listOf("shirts" to 2, "sale" to 2), collections.collectionsObjects.map { it.handle to it.products.edges.size })
        // Recently viewed products come back in the reverse of the stored order: 1004 (beanie,
        // 2008) first, then 1002 (denim-jacket, 2005).
        assertEquals(listOf("beanie" to "2008", "denim-jacket" to "2005"),
            recent.recentlyViewedProducts.map { it.product.handle to it.variantId })
        assertEquals(listOf("1001", "1002", "1003"), instagram.fourSixtyModels.map { it.remoteId })
        // A second init with "sale" posts no new state. idleMainLooper runs pending main-thread
        // work first, so the count of four is final.
        vm.init("sale"); idleMainLooper(); assertEquals(4, states.size)
        assertEquals(listOf("On sale"), DashboardBlocksViewMapper().map("sale").map { it.title })
        // Each product lookup sets loading to true and then back to false. FourSixty id 1003
        // resolves to the product with handle canvas-sneakers.
        vm.onProductClicked(FourSixtyProduct("1003")); idleUntil { vm.showProductLiveEvent.value?.handle == "canvas-sneakers" }
        vm.onBlockWithProductClicked(SettingsBlock(productIds = listOf("1004")))
        idleUntil { vm.showProductLiveEvent.value?.handle == "beanie" }
        // There are four clicks but only three true/false pairs, so one click never sets loading.
        // Neither of these last two clicks replaces the product already shown.
        vm.onProductClicked(FourSixtyProduct("9999")); vm.onProductClicked(FourSixtyProduct()); idleUntil { loading.size == 6 }
        assertEquals(listOf(true, false, true, false, true, false), loading)
        assertEquals("beanie", vm.showProductLiveEvent.value?.handle)
    }

    @Test fun failingBlockLoadsAreLogged() {
        val logged = mutableListOf<String?>()
        val live = MutableLiveData<DashboardBlocksState>()
        val states = observe(live)
        withRejectedStorefront {
            // The updater is given the recording logger, so each failure message lands in logged.
            val mapper = DashboardBlocksViewMapper(DashboardBlocksStateUpdater(logger = recorder(logged)))
            // beginSync loads every block produced by map(null) and posts the resulting states to
            // live.
            mapper.beginSync(mapper.map(null), live)
            // With the storefront rejecting requests, two block loads fail and are logged, while
            // two states are still posted.
            idleUntil { logged.size == 2 && states.size == 2 }
        }
        assertEquals(List(2) { "Exception caught while processing dashboard blocks" }, logged)
        // Only one block still has items, the three Instagram models; the blocks that failed stay
        // empty.
        assertEquals(listOf(3), states.last().blocks.map { it.fourSixtyModels.size }.filter { it > 0 })
    }

    @Test fun blockViewHoldersShowTheirItemsOnlyWhenLoaded() {
        // A set-up Activity is needed as the parent view's context and for Glide.with.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val parent = FrameLayout(activity)
        val glide = Glide.with(activity)
        val clicks = mutableListOf<Any>()
        val instagram = DashboardShoppableInstagramViewHolder(parent, glide, object : FourSixtyListener {
            override fun onProductClicked(product: FourSixtyProduct) { clicks += product }
            override fun onViewAllClicked() { clicks += "all" }
        })
        val binding = ItemDashboardShoppableInstagramBinding.bind(instagram.itemView)
        val adapter = binding.fourSixtyRecyclerView.adapter as FourSixtyAdapter
        val block = SettingsBlock(multiplier = 1.5)
        // The adapter always counts one more than the models: 0 models give 1 item and 2 give 3.
        // The extra last row is the View all button, bound at index 2 below.
        instagram.onBlockChange(block)
        // Returns the one visibility shared by all the given views. single() throws if they
        // differ, so the check also proves the views agree.
        fun shown(vararg v: View) = v.map { it.visibility }.toSet().single()
        assertEquals(GONE to 1, shown(binding.collectionTitle, binding.viewAll, binding.fourSixtyRecyclerView) to adapter.itemCount)
        // The block is changed in place and onBlockChange is called again. The holder reads the
        // new list on each call.
        block.fourSixtyModels = listOf(FourSixtyProduct("1001", "http://img/1.jpg"), FourSixtyProduct("1002"))
        instagram.onBlockChange(block)
        assertEquals(VISIBLE to 3, shown(binding.collectionTitle, binding.viewAll, binding.fourSixtyRecyclerView) to adapter.itemCount)
        // Creates and binds the row at position i by hand, outside any layout pass of the
        // RecyclerView.
        fun row(i: Int) = adapter.createViewHolder(binding.fourSixtyRecyclerView, adapter.getItemViewType(i))
            .also { adapter.bindViewHolder(it, i) }.itemView
        // Both View all paths call onViewAllClicked, and tapping the first model's row reports
        // that model.
        binding.viewAll.performClick(); ItemFourSixtyViewAllBinding.bind(row(2)).viewAllButton.performClick(); row(0).performClick()
        assertEquals(listOf("all", "all", block.fourSixtyModels[0]), clicks)

        val recentHolder = DashboardRecentlyViewedViewHolder(glide, object : ProductWithVariantIdListener {
            override fun onProductWithVariantIdClicked(productWithVariantId: ProductWithVariantId) { clicks += productWithVariantId }
        }, parent)
        val recentBinding = ItemDashboardRecentlyViewedBinding.bind(recentHolder.itemView)
        val recentAdapter = recentBinding.recyclerView.adapter as ProductWithVariantAdapter
        val recent = SettingsBlock()
        // With no products, this holder hides its divider, title and list. Its adapter holds
        // exactly one item per product, with no extra row.
        recentHolder.onBlockChange(recent)
        assertEquals(GONE to 0,
            shown(recentBinding.dividerView, recentBinding.titleTextView, recentBinding.recyclerView) to recentAdapter.itemCount)
        recent.recentlyViewedProducts =
            listOf(ProductWithVariantId(product("1002"), "2005"))
        recentHolder.onBlockChange(recent)
        assertEquals(VISIBLE to 1,
            shown(recentBinding.dividerView, recentBinding.titleTextView, recentBinding.recyclerView) to recentAdapter.itemCount)
        val item = ItemProductWithVariantBinding.bind(
            recentAdapter.createViewHolder(recentBinding.recyclerView, 0).also { recentAdapter.bindViewHolder(it, 0) }.itemView)
        assertEquals(listOf("Denim Jacket", "95.00"), listOf(item.titleTextView.text.toString(), item.priceTextView.text.toString()))
        // Tapping the row must hand back the same ProductWithVariantId that was put into the
        // block.
        item.root.performClick()
        assertEquals(recent.recentlyViewedProducts[0], clicks.last())
    }
}
