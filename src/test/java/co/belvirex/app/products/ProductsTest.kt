/*
 * Robolectric tests that start the app before each test and check the Shopify collections and
 * products data sources, the related-products handler of the legacy product details view model,
 * and the option dropdown view. Callback-style data-source calls are turned into plain results by
 * get, or into the thrown failure by err, and both block on the main thread through awaitMain. The
 * expected handles, titles and counts are those of the catalogue that the started app is served.
 */
package co.belvirex.app.products

import android.app.Activity
import android.widget.Spinner
import co.belvirex.app.awaitMain
import co.belvirex.app.idleUntil
import co.belvirex.app.main.recorder
import co.belvirex.app.main.withRejectedStorefront
import co.belvirex.app.productdetails.R
import co.belvirex.app.productdetails.modules.details.LegacyProductDetailsViewModel
import co.belvirex.app.productdetails.modules.details.PDPStateListener
import co.belvirex.app.productdetails.modules.details.RelatedProductsIdsHandler
import co.belvirex.app.productdetails.utils.customviews.ProductOptionDropdownView
import co.belvirex.app.productdetails.utils.enums.ProductOptionType
import co.belvirex.app.productdetails.utils.pokos.viewitems.variantselectors.productoption.ProductOptionDropdownViewItem
import co.belvirex.app.productdetails.utils.pokos.viewitems.variantselectors.productoptionvalue.ProductOptionValueDropdownViewItem
import co.belvirex.app.productdetails.utils.sealeds.PDPAction
import co.belvirex.app.startApp
import co.belvirex.app.utils.dataSources.shopify.collections.ShopifyCollectionsDataSource
import co.belvirex.app.utils.dataSources.shopify.products.ShopifyProductsDataSource
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.helpers.SuspendAsyncHelper.runAsSuspendAsync
import co.belvirex.app.utils.pokos.Metafield
import co.belvirex.app.utils.sealeds.exceptions.AsyncException.NullDataException
import co.belvirex.app.utils.sealeds.exceptions.FailedToFindDataException.FailedToFindCollectionException
import com.shopify.buy3.Storefront.Collection
import com.shopify.buy3.Storefront.Product
import com.shopify.buy3.Storefront.ProductCollectionSortKeys.PRICE
import com.shopify.buy3.Storefront.QueryRoot
import com.shopify.graphql.support.ID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class ProductsTest {
    @Before fun start() { startApp() }

    /**
     * runAsSuspendAsync hands the block a success and a failure callback, and awaitMain blocks
     * until one of them fires. A failure comes back from awaitMain as a thrown exception, which is
     * what err relies on.
     */
    private fun <T> get(b: ((T) -> Unit, (Throwable) -> Unit) -> Unit): T = awaitMain { runAsSuspendAsync(b) }
    /**
     * The call is expected to fail: the !! turns an unexpected success into a
     * NullPointerException, so the test fails instead of passing without a failure to check.
     */
    private fun <T> err(b: ((T) -> Unit, (Throwable) -> Unit) -> Unit) = runCatching { get(b) }.exceptionOrNull()!!

    @Test fun collectionsByIdsHandleAndForNotifications() {
        // With no ids, every collection comes back in the served order.
        assertEquals(listOf("shirts", "sale", "footwear"),
            get<List<Collection>> { s, f -> ShopifyCollectionsDataSource.getCollectionsWithProducts(s, f) }.map { it.handle })
        // The unknown id 9999 drops out, so two collections come back in the requested order. The
        // limit caps the products per collection: null leaves sale with 3 and footwear with 1,
        // while 1 gives one each.
        fun byIds(limit: Int?) = get<List<Collection>> { s, f ->
            ShopifyCollectionsDataSource.getCollectionsWithProducts(listOf(3002L, 9999L, 3003L), limit, s, f)
        }
        assertEquals(listOf("sale" to 3, "footwear" to 1), byIds(null).map { it.handle to it.products.edges.size })
        assertEquals(listOf(1, 1), byIds(1).map { it.products.edges.size })
        assertEquals(listOf("Shirts & Jackets", "Footwear"),
            awaitMain { ShopifyCollectionsDataSource.getCollectionsForNotifications(listOf(3001, 3003)) }.map { it.title })
        assertEquals("footwear", get<Collection> { s, f -> ShopifyCollectionsDataSource.findCollectionById("3003", s, f) }.handle)
        // A missing id fails with FailedToFindCollectionException, which carries the id that was
        // asked for.
        assertEquals("9999", (err<Collection> { s, f -> ShopifyCollectionsDataSource.findCollectionById("9999", s, f) }
            as FailedToFindCollectionException).collectionId)
        // Both callbacks of the unknown-handle lookup append to one list. The call is not awaited,
        // but after the later lookup and a drained main looper the list must still be empty, so
        // neither callback fired for "nope".
        val unknown = mutableListOf<Any>()
        ShopifyCollectionsDataSource.findCollectionByHandle("nope", { unknown += it }, { unknown += it })
        assertEquals("Sale", get<Collection> { s, f -> ShopifyCollectionsDataSource.findCollectionByHandle("sale", s, f) }.title)
        idleMainLooper(); assertEquals(emptyList<Any>(), unknown)
    }

    @Test fun productsOfCollectionsAndByIdOrHandle() {
        // The count 2 is the page size, as the results below bear out. The node is cast because
        // the query root answers with a generic node.
        fun page(tags: List<String>, cursor: String? = null) = (get<QueryRoot> { s, f ->
            ShopifyProductsDataSource.getProductsForCollection(
                ID(RawIdHelper.toCollectionId("3002")), 2, cursor, null, PRICE, true, tags, s, f)
        }.node as Collection).products
        val first = page(emptyList())
        // hasNextPage is appended as a string so that handles and flag compare in one list. Two
        // handles plus "true" means the third product of collection 3002 is still to come.
        assertEquals(listOf("denim-jacket", "tee", "true"), first.edges.map { it.node.handle } + "${first.pageInfo.hasNextPage}")
        // Passing the cursor of the last edge returns only the remaining product.
        assertEquals(listOf("beanie"), page(emptyList(), first.edges.last().cursor).edges.map { it.node.handle })
        // The tag "cotton" narrows the collection to the one matching product.
        assertEquals(listOf("tee"), page(listOf("cotton")).edges.map { it.node.handle })
        assertEquals("Classic Tee", get<Product> { s, f -> ShopifyProductsDataSource.findProductByHandle("tee", null, s, f) }.title)
        assertTrue(err<Product> { s, f -> ShopifyProductsDataSource.findProductByHandle("nope", null, s, f) } is NullDataException)
        assertEquals("Denim Jacket", get<Product> { s, f -> ShopifyProductsDataSource.findProductById("1002", null, s, f) }.title)
        assertTrue(err<Product> { s, f -> ShopifyProductsDataSource.findProductById("9999", null, s, f) } is NullDataException)
        assertEquals("Canvas Sneakers", awaitMain { ShopifyProductsDataSource.findProductById("1003") }.title)
        // The unknown 9999 is skipped and the requested order is kept.
        assertEquals(listOf("tee", "beanie"),
            awaitMain { ShopifyProductsDataSource.findProductsById(listOf("1001", "9999", "1004")) }.map { it.handle })
        assertEquals("100% cotton", awaitMain {
            ShopifyProductsDataSource.findProductByIdWithMetafieldNotCached("1001", Metafield("details", "fabric"))
        }.metafield?.value)
        assertEquals(3, awaitMain { ShopifyProductsDataSource.getExtendedProduct("1001") }.variants.edges.size)
    }

    @Test fun relatedProductsPostedAndLoadingCountBalanced() {
        val logged = mutableListOf<String?>()
        // The count starts at 3 so that each handler call can be seen lowering it by one without
        // reaching zero early.
        val vm = LegacyProductDetailsViewModel(logger = recorder(logged)).apply { loadingCount = 3 }
        val handler = RelatedProductsIdsHandler(vm)
        // The handler posts to the live data asynchronously, so the test idles until a value
        // arrives.
        handler(listOf("1002", "1003")); idleUntil { vm.relatedProductsLiveData.value != null }
        assertEquals(listOf("denim-jacket", "canvas-sneakers"), vm.relatedProductsLiveData.value!!.map { it.handle })
        assertEquals(2, vm.loadingCount)
        // An empty id list lowers the count at once, with nothing posted to wait for.
        handler(emptyList()); assertEquals(1, vm.loadingCount)
        // With the storefront rejecting requests, the error goes to the logger, whose message
        // starts with "HTTP 401". The count still drops to 0, so a failed load also balances its
        // increment.
        withRejectedStorefront { handler(listOf("1001")); idleUntil { logged.isNotEmpty() } }
        assertEquals(0, vm.loadingCount); assertTrue(logged[0]!!.startsWith("HTTP 401"))
    }

    @Test fun optionDropdownBindsAndSendsSelections() {
        // A bare Activity hosts the view so that it can be laid out and its Spinner found.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val actions = mutableListOf<Any>()
        val listener = object : PDPStateListener {
            override fun openColoredProduct(productOptionPosition: Int, valuePosition: Int) {
                actions += productOptionPosition to valuePosition
            }
            override fun onStateChanged(action: PDPAction) { actions += action }
        }
        val option = ProductOptionDropdownViewItem("Size", listOf("S", "M", "L").map { ProductOptionValueDropdownViewItem(it) },
            selectionIndexIfAny = 2)
        // The option is bound at position 1, made the content view and laid out by idling the
        // looper. The inner Spinner is then returned.
        fun spinner(item: ProductOptionDropdownViewItem) = ProductOptionDropdownView(activity)
            .also { activity.setContentView(it); it.bind(1, item, listener); idleMainLooper() }
            .findViewById<Spinner>(R.id.spinner)
        val sizes = spinner(option)
        // A count of 4 is the three values plus a leading entry showing the option name. Selected
        // position 3 is selectionIndexIfAny 2 shifted by that leading entry, and the spinner is
        // enabled.
        assertEquals(listOf(4, "Size", 3, true),
            listOf(sizes.count, sizes.adapter.getItem(0), sizes.selectedItemPosition, sizes.isEnabled))
        assertEquals(emptyList<Any>(), actions)
        // Picking position 0, the name entry, sends nothing. Picking position 2 sends value index
        // 1 for option position 1, that is, the spinner position minus one.
        sizes.onItemSelectedListener!!.onItemSelected(sizes, null, 0, 0)
        sizes.onItemSelectedListener!!.onItemSelected(sizes, null, 2, 2)
        assertEquals(listOf(PDPAction.ProductOptionValueSelected(1, 1)), actions)
        // As COLORED_PRODUCT with showDropdownModalOnClick false, the spinner is disabled and has
        // no background.
        val colored = spinner(option.copy(showDropdownModalOnClick = false, productOptionType = ProductOptionType.COLORED_PRODUCT))
        assertEquals(listOf(false, null), listOf(colored.isEnabled, colored.background))
        // Here a selection goes to openColoredProduct(1, 0), again as the spinner position minus
        // one, instead of a state change.
        colored.onItemSelectedListener!!.onItemSelected(colored, null, 1, 1)
        assertEquals(1 to 0, actions.last())
    }
}
