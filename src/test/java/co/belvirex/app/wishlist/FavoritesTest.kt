/*
 * Robolectric tests of FavoriteViewModel paging through the wishlist, and of product details
 * adding the selected variant, run against the wishlist integrations that use switches on.
 * tearDown makes the backend reachable again and calls restore, so that a test that fails part-way
 * leaves neither an outage nor its integration settings behind for the next one.
 */
package co.belvirex.app.wishlist

import co.belvirex.app.awaitMain
import co.belvirex.app.backend
import co.belvirex.app.favorite.FavoriteViewModel
import co.belvirex.app.favorite.utils.sealeds.FavoriteItem
import co.belvirex.app.idleUntil
import co.belvirex.app.models.wishlist.WishItem
import co.belvirex.app.models.wishlist.Wishlist
import co.belvirex.app.product
import co.belvirex.app.productdetails.modules.details.LegacyProductDetailsViewModel
import co.belvirex.app.productdetails.modules.details.addSelectedVariantToWishlist
import co.belvirex.app.testfactories.TestProductJsonFactory.generateProductWithVariants
import co.belvirex.app.testfactories.TestProductJsonFactory.generateVariantJsonObject
import co.belvirex.app.utils.analytics.AnalyticsHelper
import co.belvirex.app.utils.analytics.AnalyticsInterface
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.repositories.wishlist.WishlistRepository
import co.belvirex.app.utils.sealeds.exceptions.WishlistException.AddToWishlistException
import com.shopify.buy3.Storefront
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class FavoritesTest {
    @After fun tearDown() { backend().unreachable = false; restore() }

    /**
     * Entries that are not items map to "share", so order assertions also pin down where the share
     * row sits.
     */
    private fun FavoriteViewModel.ids() = favoriteItemsLiveData.value?.map { (it as? FavoriteItem.Item)?.product?.variantId ?: "share" }

    @Test fun favouritesListPagesTheWishlist() {
        use()
        // With no integration enabled, the view reports empty and never posts a list.
        assertTrue(FavoriteViewModel().run { idleUntil { showEmptyView.value == true }; favoriteItemsLiveData.value == null })

        use(LOCAL)
        // There are nine pairs of four-digit product and variant ids, and the last repeats the
        // first. Adding the first eight again gives 17 items, duplicates included.
        val pairs = "1001:2001 1001:2002 1001:2003 1002:2004 1002:2005 1003:2006 1003:2007 1004:2008 1001:2001".split(" ")
        val all = pairs + pairs.dropLast(1)
        PreferencesHelper.instance.localWishlist = Wishlist(all.map { WishItem(null, it.take(4), it.takeLast(4)) })
        val vm = FavoriteViewModel()
        // The first page shows 8 items.
        idleUntil { vm.ids()?.size == 8 }
        // a failed page keeps the shown items and is asked for again; a scroll during a load asks for none
        backend().unreachable = true
        // While the backend is unreachable the next page fails. Progress still ends, and the 8
        // items already shown stay.
        vm.onBottomReached()
        idleUntil { vm.progressLiveData.value == false }
        backend().unreachable = false
        assertEquals(8, vm.ids()?.size)
        // The second call arrives during the first load and asks for nothing, so one more page
        // follows: 16 items, then 17.
        vm.onBottomReached(); vm.onBottomReached()
        idleUntil { vm.ids()?.size == 16 }
        vm.onBottomReached()
        idleUntil { vm.ids()?.size == 17 }
        // The full list keeps the stored order, repeated variants included.
        assertEquals(all.map { it.takeLast(4) }, vm.ids())
        val item = (vm.favoriteItemsLiveData.value!![3] as FavoriteItem.Item).product
        vm.onItemClick(item)
        idleMainLooper()
        assertSame(item, vm.itemClickSingleEvent.value)
        awaitMain { WishlistRepository.refreshCachedWishlistVariantsIds() }
        val shown = vm.favoriteItemsLiveData.value
        // Nothing changed in the cache, so the refresh keeps the very same list instance.
        vm.refreshUIFromWishlistCache()
        idleMainLooper()
        assertSame(shown, vm.favoriteItemsLiveData.value)
        val beanie = product("1004")
        // Adding 2008 again moves it to the front, and the refresh reloads the first page of 8:
        // 2008 followed by the first seven pairs.
        awaitMain { WishlistRepository.addItemToWishlist("2008", beanie) }
        vm.refreshUIFromWishlistCache()
        idleUntil { vm.ids() == listOf("2008") + pairs.take(7).map { it.takeLast(4) } }

        use(SIMP, signIn = true)
        val tee = product("1001")
        awaitMain { WishlistRepository.addItemToWishlist("2001", tee) }
        val shared = FavoriteViewModel()
        // With SIMP and a signed-in user, the list starts with the share row.
        idleUntil { shared.ids() == listOf("share", "2001") }
        shared.onShareClick()
        idleUntil { shared.shareClickSingleEvent.value != null }
        // Sharing posts the signed-in user's id.
        assertEquals(awaitMain { UserRepository.getUserId() }, shared.shareClickSingleEvent.value)
        awaitMain { WishlistRepository.removeProductFromWishlist(tee) }
        shared.refreshUIFromWishlistCache()
        // Removing the only product empties the list and shows the empty view.
        idleUntil { shared.showEmptyView.value == true && shared.ids() == emptyList<String>() }
    }

    @Test fun productDetailsAddsTheSelectedVariant() {
        use(SIMP, signIn = true)
        val logged = mutableListOf<String?>()
        // Analytics is delegated to a real helper, except that favourite events record the product
        // handle.
        val vm = LegacyProductDetailsViewModel(analyticsHelper = object : AnalyticsInterface by AnalyticsHelper.newInstance() {
            override fun logFavoritedItem(product: Storefront.Product) { logged += product.handle }
        })
        val tee = product("1001")
        awaitMain { vm.addSelectedVariantToWishlist(tee.variants.edges[1].node, tee) }
        idleMainLooper()
        assertEquals("2002", vm.wishlistLiveData.value!!.items.single().variantId)
        // A variant built by the factory with an id the backend does not know makes the add fail.
        // Only the earlier add is logged and only 2002 stays cached.
        val unknown = generateProductWithVariants(listOf(generateVariantJsonObject("9999"))).variants.edges[0].node
        awaitMain { vm.addSelectedVariantToWishlist(unknown, tee) }
        idleMainLooper()
        assertTrue(vm.updateWishlistErrorLiveEvent.value is AddToWishlistException)
        assertEquals(listOf("tee"), logged)
        assertEquals(listOf("2002"), WishlistRepository.cachedWishlistVariantsRawIds)
        // The product is removed so that the SIMP wishlist does not carry the item into later
        // tests.
        awaitMain { WishlistRepository.removeProductFromWishlist(tee) }
    }
}
