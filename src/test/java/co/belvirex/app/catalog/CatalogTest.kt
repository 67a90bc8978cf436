/*
 * Robolectric tests for the review and search data sources, the custom font styles and the test
 * product factory, all run against the app set up by startApp(). Callback-style data source calls
 * are wrapped in runAsSuspendAsync and awaitMain, so a test reads their results as plain return
 * values. errors() collects whatever reaches an error callback, so a test can assert on the first
 * failure. Each test starts from the default configuration, then edits it through integrate() or
 * BelvirexConfiguration.app to reach the failure paths.
 */
package co.belvirex.app.catalog

import androidx.core.content.res.ResourcesCompat
import co.belvirex.app.awaitMain
import co.belvirex.app.backend
import co.belvirex.app.idleUntil
import co.belvirex.app.integrations.integrate
import co.belvirex.app.models.Review
import co.belvirex.app.product
import co.belvirex.app.productdetails.utils.dataSources.productreview.StampedProductReviewDataSource
import co.belvirex.app.search.utils.datasources.search.InstantSearchDataSource
import co.belvirex.app.startApp
import co.belvirex.app.testfactories.TestProductJsonFactory.generateProductWithVariants
import co.belvirex.app.testfactories.TestProductJsonFactory.generateStorefrontProductOption
import co.belvirex.app.testfactories.TestProductJsonFactory.generateStorefrontSelectedOption
import co.belvirex.app.testfactories.TestProductJsonFactory.generateVariantJsonObject
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.enums.CustomFontType
import co.belvirex.app.utils.helpers.SuspendAsyncHelper.runAsSuspendAsync
import co.belvirex.app.utils.sealeds.exceptions.AsyncException
import co.belvirex.app.utils.sealeds.exceptions.FeatureException
import com.google.gson.Gson
import com.shopify.buy3.Storefront
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CatalogTest {
    @Before @After fun start() { startApp() }

    /**
     * Fetches page 1 of reviews for a product id. s and f are the success and failure callbacks
     * that runAsSuspendAsync hands to the data source, and the value passed to s becomes the
     * result of page().
     */
    private fun page(id: String) = awaitMain {
        runAsSuspendAsync { s, f -> StampedProductReviewDataSource.fetchProductReview(id, 1, s, f) }
    }
    /**
     * Runs block with an error callback that appends every throwable it receives, then returns
     * that list. When the failure arrives asynchronously, as with a cancelled call, the caller
     * must wait with idleUntil before reading it.
     */
    private fun errors(block: ((Throwable) -> Unit) -> Unit) = mutableListOf<Throwable>().also { e -> block { e += it } }

    @Test fun reviewsFetchedAndPosted() {
        val product = product("1002")
        // Review count taken before posting, so the later check expects exactly one more (for
        // example 7 before and 8 after) rather than a fixed number.
        val total = page("1002").total!!
        awaitMain {
            // postReview reports success with no value, so its callback is adapted to s(Unit) to
            // give runAsSuspendAsync a result to complete with.
            runAsSuspendAsync<Unit> { s, f ->
                StampedProductReviewDataSource.postReview(Review("Jo", "jo@mail.example", 4, "Fine", "Ok"), product, { s(Unit) }, f)
            }
        }
        // The new review must come back first on page 1 and be equal by value to the one posted.
        page("1002").run { assertEquals(total + 1, this.total); assertEquals(Review("Jo", "jo@mail.example", 4, "Fine", "Ok"), data[0]) }
        // postReview returns a cancellable call. Cancelling it at once must deliver
        // CallCanceledException to the error callback instead of a success.
        val cancelled = errors { StampedProductReviewDataSource.postReview(Review("A", "a@b.c", 5), product, {}, it)!!.cancel() }
        idleUntil { cancelled.isNotEmpty() }
        assertSame(AsyncException.CallCanceledException, cancelled[0])
        // Re-registering stamped with only name and enabled replaces the whole entry, dropping the
        // key it had by default, and the fetch then fails with FetchFailedException.
        integrate("""{"name":"stamped","enabled":true}""")
        assertTrue(errors { StampedProductReviewDataSource.fetchProductReview("1002", 1, {}, it) }[0]
            is AsyncException.FetchFailedException)
        // startApp() restores the stamped integration. With shopDomain then set to null,
        // postReview returns null and reports PostReviewException, even for an empty Review().
        startApp(); BelvirexConfiguration.app = BelvirexConfiguration.app!!.copy(shopDomain = null)
        assertTrue(errors { assertNull(StampedProductReviewDataSource.postReview(Review(), product, {}, it)) }[0]
            is FeatureException.PostReviewException)
    }

    /**
     * Runs either full search or autocomplete and reduces the result to product titles plus the
     * flag telling whether more pages exist. next = true asks for the page after the one already
     * fetched for that term.
     */
    private fun search(term: String, next: Boolean = false, full: Boolean = true) = awaitMain {
        runAsSuspendAsync<Pair<List<String>, Boolean>> { s, f ->
            val ok = { products: List<Storefront.Product>, more: Boolean -> s(products.map { it.title } to more) }
            if (full) InstantSearchDataSource.searchProducts(term, true, next, ok, f)
            else InstantSearchDataSource.searchProductsWithAutoComplete(term, next, ok, f)
        }
    }

    @Test fun searchPagesAndFails() {
        // The first page of "urban" holds two titles and reports more; the follow-up call with
        // next = true returns the remaining title and false.
        assertEquals(listOf("Classic Tee", "Denim Jacket") to true, search("urban"))
        assertEquals(listOf("Wool Beanie") to false, search("urban", true))
        assertEquals(listOf("Classic Tee", "Canvas Sneakers") to false, search("c", full = false))
        // The autocomplete request carries the term, s = 777 (the store id that IntegrationsTest
        // reads from the instant-search integration), the integration's UUID and page p=1.
        assertEquals("GET /ac?q=c&s=777&UUID=isp-uuid-1&p=1", backend().requests.last { "UUID" in it })
        val cancelled = errors { InstantSearchDataSource.searchProducts("urban", true, false, { _, _ -> fail() }, it)!!.cancel() }
        idleUntil { cancelled.isNotEmpty() }
        assertSame(AsyncException.CallCanceledException, cancelled[0])
        // Each configuration has one more field than the last: none, then only key, then key and
        // storeId. The failure message names the first missing field, taken as the text between ":
        // " and " cannot", so the three runs yield uuid, storeId and base url.
        assertEquals(listOf("uuid", "storeId", "base url"),
            listOf("", ""","key":"k"""", ""","key":"k","fields":{"storeId":"1"}""").map { fields ->
                integrate("""{"name":"instant-search-plus","enabled":true$fields}""")
                (errors { InstantSearchDataSource.searchProducts("urban", true, false, { _, _ -> }, it) }[0]
                    as FeatureException.SearchFailedException).message.split(": ", " cannot")[1]
            })
    }

    @Test fun fontStylesResolveTheirFonts() {
        assertEquals(CustomFontType.RECKLESS_NEUE_LIGHT, Gson().fromJson("\"Reckless Neue\"", CustomFontType::class.java))
        val context = RuntimeEnvironment.getApplication()
        for (type in CustomFontType.values()) {
            // Reads the fontFamily attribute from each type's style resource and recycles the
            // TypedArray right after. A result of 0 would mean the style sets no font.
            val font = context.obtainStyledAttributes(type.styleRes, intArrayOf(android.R.attr.fontFamily))
                .run { getResourceId(0, 0).also { recycle() } }
            // The font resource's entry name must equal the enum's fileName, and the font must
            // actually load.
            assertEquals(type.fileName, context.resources.getResourceEntryName(font))
            assertNotNull(ResourcesCompat.getFont(context, font))
        }
    }

    @Test fun factoryBuildsProducts() {
        val option = generateStorefrontProductOption("Size", listOf("S", "M"))
        // Two variants, S and M, each with a Size selected option and a 9.50 USD presentment
        // price, plus the Size option and a "new" tag.
        val product = generateProductWithVariants(listOf("S", "M").map {
            generateVariantJsonObject(it, selectedOptions = listOf(generateStorefrontSelectedOption("Size", it)),
                presentmentPrices = listOf("9.50" to "USD"))
        }, listOf(option), tags = listOf("new"))
        assertEquals(listOf("S", "M"), product.variants.edges.map { it.node.selectedOptions[0].value })
        assertEquals("9.50", product.variants.edges[1].node.presentmentPrices.edges[0].node.price.amount.toPlainString())
        // The title "Boots" is not passed in, so it comes from the factory's default.
        assertEquals(listOf("Size", "S", "M", "new", "Boots"),
            listOf(product.options[0].name) + product.options[0].values + product.tags + product.title)
        // Called with no arguments, the factory still produces one variant, titled "Default
        // Title".
        assertEquals("Default Title", generateProductWithVariants().variants.edges[0].node.title)
    }
}
