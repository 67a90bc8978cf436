/*
 * Robolectric tests of WishlistRepository choosing among three wishlist integrations, plus direct
 * tests of LocalWishlistDataSource, SimplisticDataSource and SwymListDataSource. The top-level
 * helpers are shared with FavoritesTest. integrations reaches into the backend's app
 * configuration, use rewrites which integrations are enabled and restarts the app logged out,
 * restore undoes those edits, and err returns a suspend call's failure. The configuration has to
 * be edited before startApp, and tearDown calls restore after each test.
 */
package co.belvirex.app.wishlist

import co.belvirex.app.awaitMain
import co.belvirex.app.backend
import co.belvirex.app.idleUntil
import co.belvirex.app.models.wishlist.WishItem
import co.belvirex.app.models.wishlist.Wishlist
import co.belvirex.app.models.wishlist.WishlistRemoveRequestBody
import co.belvirex.app.product
import co.belvirex.app.startApp
import co.belvirex.app.testfactories.TestProductJsonFactory.generateProductWithVariants
import co.belvirex.app.testfactories.TestProductJsonFactory.generateVariantJsonObject
import co.belvirex.app.utils.dataSources.swym.SwymListDataSource
import co.belvirex.app.utils.dataSources.wishlist.LocalWishlistDataSource
import co.belvirex.app.utils.dataSources.wishlist.SimplisticDataSource
import co.belvirex.app.utils.dataSources.wishlist.createSimplisticWishlistService
import co.belvirex.app.utils.dataSources.wishlist.createWishlistNetworkRequestHelper
import co.belvirex.app.utils.helpers.HmacSHA256Helper
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import co.belvirex.app.utils.repositories.tapcartuser.BelvirexUserRepository
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.repositories.wishlist.WishlistRepository
import co.belvirex.app.utils.sealeds.exceptions.WishlistException
import kotlinx.coroutines.CoroutineStart.UNDISPATCHED
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * These values match the "name" entries of the integrations configuration.
 */
const val SIMP = "simplistic-wishlist"; const val SWYM = "swym"; const val LOCAL = "belvirex-wishlist"

/**
 * The getter looks the list up again on every access. The casts expect settings to be a map and
 * integrations a list of maps.
 */
@Suppress("UNCHECKED_CAST")
val integrations get() = (backend().appConfiguration("WrtfFKDUNp")!!["settings"] as MutableMap<String, Any?>)["integrations"]
    as MutableList<MutableMap<String, Any?>>

/** Serves [on] of the three wishlist integrations, starts the app logged out, then signs in when asked. */
fun use(vararg on: String, signIn: Boolean = false) {
    // restore runs first, so a LOCAL entry left by an earlier call is removed before a new one is
    // appended.
    restore()
    integrations += mutableMapOf<String, Any?>("name" to LOCAL, "enabled" to true)
    // Each of the three integrations is enabled only when named in on. Any other entries keep
    // their state.
    integrations.filter { it["name"] in listOf(SIMP, SWYM, LOCAL) }.forEach { it["enabled"] = it["name"] in on }
    // The app is started after the configuration edits so that it reads them, and logout clears
    // any user left over.
    startApp(); PreferencesHelper.instance.logout()
    if (signIn) {
        awaitMain {
            SuspendAsyncHelper.runAsSuspendAsync<Any> { s, f -> UserRepository.authenticateUser("jane@shop.example", "Secret123!", s, f) }
        }
        // Sign-in sets off the identification that supplies the auth token later, and the SWYM
        // calls depend on that token.
        if (SWYM in on) idleUntil { BelvirexUserRepository.getAuthToken() != null }
    }
}

fun restore() {
    // LOCAL is removed and SIMP and SWYM are switched back on.
    integrations.removeAll { it["name"] == LOCAL }; integrations.forEach { if (it["name"] in listOf(SIMP, SWYM)) it["enabled"] = true }
}

/**
 * Returns null when the block succeeds.
 */
fun err(block: suspend () -> Any?) = runCatching { awaitMain { block() } }.exceptionOrNull()

@RunWith(RobolectricTestRunner::class)
class WishlistSourcesTest {
    @After fun tearDown() = restore()

    @Test fun repositoryUsesTheFirstEnabledSource() {
        // With all three enabled, SIMP handles the calls, as the backend's list shows. LOCAL was
        // appended last.
        use(SIMP, SWYM, LOCAL, signIn = true)
        val (tee, jacket) = listOf("1001", "1002").map(::product)
        val user = awaitMain { UserRepository.getUserId() }!!
        assertFalse(WishlistRepository.supportsMultipleWishlists())
        awaitMain { WishlistRepository.addItemToWishlist("2001", tee) }
        assertEquals(listOf("2001"), backend().simplisticWishlist(user).map { it["variantId"] })
        assertTrue(awaitMain { WishlistRepository.checkInList("1001") })
        assertEquals("2001", awaitMain { WishlistRepository.getWishlistItems(0) }.first!!.single().variantId)
        // Removal returns the updated wishlist and also clears the cached ids.
        assertTrue(awaitMain { WishlistRepository.removeProductFromWishlist(tee) }!!.items.isEmpty())
        assertTrue(WishlistRepository.cachedWishlistVariantsRawIds.isEmpty() && backend().simplisticWishlist(user).isEmpty())

        // With SIMP off, SWYM is the first enabled integration, and the refresh is seen as a
        // fetch-list-with-contents request.
        use(SWYM, LOCAL, signIn = true)
        awaitMain { WishlistRepository.addItemToWishlist("2004", jacket) }
        awaitMain { WishlistRepository.refreshCachedWishlistVariantsIds() }
        val cached = WishlistRepository.cachedWishlistVariantsRawIds.toList()
        assertTrue("2004" in cached && backend().requests.last().startsWith("POST /fetch-list-with-contents"))
        // a failed removal keeps the cached ids
        val noUrl = generateProductWithVariants(listOf(generateVariantJsonObject("2004")), productId = "1002", onlineStoreUrl = null)
        assertTrue(err { WishlistRepository.removeProductFromWishlist(noUrl) } is WishlistException.RemoveFromWishlistException)
        assertEquals(cached.toSet(), WishlistRepository.cachedWishlistVariantsRawIds.toSet())
        // Logout empties the cached ids.
        PreferencesHelper.instance.logout()
        assertTrue(WishlistRepository.cachedWishlistVariantsRawIds.isEmpty())

        use(LOCAL)
        awaitMain { WishlistRepository.addItemToWishlist("2001", tee) }
        assertEquals("2001", LocalWishlistDataSource.getItems().single().variantId)
        use()
        assertFalse(WishlistRepository.isWishlistEnabled())
        // With no integration enabled, the wishlist reports disabled and an add returns null.
        assertNull(awaitMain { WishlistRepository.addItemToWishlist("2001", tee) })
    }

    @Test fun pagesCoverItemsSharingProducts() {
        use(LOCAL)
        // Seventeen items spread over products 1001 to 1003, with variants 3000 to 3016.
        val items = List(17) { WishItem(null, "${1001 + it % 3}", "${3000 + it}") }
        PreferencesHelper.instance.localWishlist = Wishlist(items)
        // Five page indexes cover the items together and in order. A page may give null items,
        // hence orEmpty, and the pair for index 4 carries true.
        val pages = (0..4).map { awaitMain { WishlistRepository.getWishlistItems(it) } }
        assertEquals(items.map { it.variantId }, pages.flatMap { it.first.orEmpty() }.map { it.variantId })
        assertTrue(pages.last().second)
    }

    @Test fun localWishlistKeepsTheNewest250() {
        use(LOCAL)
        val (tee, jacket) = listOf("1001", "1002").map(::product)
        val local = LocalWishlistDataSource
        // Local adds put the newest item first.
        awaitMain { local.addItemToWishlist("2001", tee, null); local.addItemToWishlist("2004", jacket, null) }
        assertEquals(listOf("2004", "2001"), local.getItems().map { it.variantId })
        awaitMain { local.removeVariantsFromWishlist(listOf("2001"), tee, null) }
        assertEquals(listOf("2004"), local.getItems().map { it.variantId })
        // Of 251 stored items, the first 250 are kept, so item "250" is dropped and "249" is last.
        PreferencesHelper.instance.localWishlist = Wishlist(List(251) { WishItem("tee", "1001", "$it") })
        assertEquals("249", local.getItems().last().variantId)
        assertEquals(250, PreferencesHelper.instance.localWishlist.items.size)
        // Adding to a full local list fails with this message.
        assertEquals("You can save at most 250 favorites. Remove some to add new ones.",
            err { local.addItemToWishlist("2001", tee, null) }?.message)
        local.clearWishlist()
        assertTrue(local.getItems().isEmpty())
    }

    @Test fun simplisticWishlistOfTheSignedInCustomer() {
        use(SIMP)
        val (tee, jacket) = listOf("1001", "1002").map(::product)
        val simplistic = SimplisticDataSource
        assertNull(awaitMain {
            // Each call in the ?: chain runs only if the one before returned null, so null overall
            // means that fetch, add and remove all answered null while signed out.
            simplistic.fetchWishlist() ?: simplistic.addItemToWishlist("2001", tee, null)
                ?: simplistic.removeVariantsFromWishlist(listOf("2001"), tee, null)
        })
        use(SIMP, signIn = true)
        val user = awaitMain { UserRepository.getUserId() }!!
        awaitMain { simplistic.addItemToWishlist("2004", jacket, null); simplistic.addItemToWishlist("2001", tee, null) }
        // The stored ctk hash is the HMAC-SHA256 of the user id under the given key.
        assertEquals(HmacSHA256Helper.encode("<SIMPLISTIC_CTK_KEY>", user), PreferencesHelper.instance.ctkHash)
        val list = awaitMain { simplistic.fetchWishlist() }!!
        // Here the items come back in the order they were added.
        assertEquals(listOf("2004", "2001"), list.items.map { it.variantId })
        assertEquals(listOf("2004"),
            awaitMain { simplistic.removeVariantsFromWishlist(listOf("2001"), tee, list) }!!.items.map { it.variantId })
        assertEquals(listOf("2004"), backend().simplisticWishlist(user).map { it["variantId"] })
        // Passing a list already holding 250 items makes the add fail.
        assertTrue(err { simplistic.addItemToWishlist("2001", tee, Wishlist(List(250) { WishItem() })) }
            is WishlistException.AddToWishlistException)
        // a second update of a variant still running is refused
        val helper = createWishlistNetworkRequestHelper()
        val service = createSimplisticWishlistService()!!
        fun call() = service.removeVariant(WishlistRemoveRequestBody(user, "2004", simplistic.getCtkHash(user)))
        awaitMain {
            // UNDISPATCHED runs the first removal until it first suspends, so its request for 2004
            // is still running when the second removal of the same variant starts. That second
            // removal is refused, and the first one then finishes with the list empty.
            val first = async(start = UNDISPATCHED) { helper.removeVariantIdFromWishlist("2004", call()) }
            assertTrue(runCatching { helper.removeVariantIdFromWishlist("2004", call()) }.exceptionOrNull()
                is WishlistException.WishlistUpdateAlreadyRequestedException)
            assertTrue(first.await()!!.items.isEmpty())
        }
    }

    @Test fun swymListsOfTheIdentifiedUser() {
        use(SWYM)
        var mark = backend().requests.size
        // Logged out, the fetch answers null without requesting mobile_getSwymIds.
        assertNull(awaitMain { SwymListDataSource().fetchWishlist() })
        assertFalse(backend().requests.drop(mark).any { "mobile_getSwymIds" in it })
        // An auth token the backend does not know, together with an email, makes the fetch fail.
        PreferencesHelper.instance.belvirexAuthToken = "r:unknown"
        UserRepository.userEmail = "jane@shop.example"
        assertTrue(err { SwymListDataSource().fetchWishlist() } is WishlistException.FetchSwymWishlistException)

        use(SWYM, signIn = true)
        val (tee, beanie) = listOf("1001", "1004").map(::product)
        val variants = listOf("1001" to "2001", "1001" to "2002", "1001" to "2003", "1002" to "2004", "1002" to "2005", "1003" to "2006")
        // the last local item's product is not found
        PreferencesHelper.instance.localWishlist = Wishlist((variants + variants + ("9999" to "2007")).map { WishItem(null, it.first, it.second) })
        mark = backend().requests.size
        val swym = SwymListDataSource()
        // The fetch merges the local items into the remote list, 2007 included, sends two
        // update-ctx requests and empties the local list.
        assertTrue(awaitMain { swym.fetchWishlist() }!!.items.map { it.variantId }.containsAll(variants.map { it.second } + "2007"))
        assertEquals(2, backend().requests.drop(mark).count { "update-ctx" in it })
        assertTrue(LocalWishlistDataSource.getItems().isEmpty())
        // A product with no online store URL cannot be added.
        assertTrue(err { swym.addItemToWishlist("2008", generateProductWithVariants(onlineStoreUrl = null), null) }
            is WishlistException.AddToWishlistException)
        mark = backend().requests.size
        // A fresh instance adds to the existing list without a /create request.
        assertEquals("2008", awaitMain { SwymListDataSource().addItemToWishlist("2008", beanie, null) }!!.items.first().variantId)
        assertFalse(backend().requests.drop(mark).any { "/create" in it })
        // Removing 2001 from the given two-item list leaves only 2004.
        assertEquals(listOf("2004"), awaitMain {
            swym.removeVariantsFromWishlist(listOf("2001"), tee,
                Wishlist(listOf(WishItem(null, "1002", "2004"), WishItem(null, "1001", "2001"))))
        }.items.map { it.variantId })
    }
}
