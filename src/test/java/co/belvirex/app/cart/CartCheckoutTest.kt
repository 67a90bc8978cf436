/*
 * Exercises the cart and checkout repositories and the promo engine data source against the test
 * backend. It covers cart item pricing and reloading, a checkout that follows cart changes, each
 * checkout step, failing steps and the promo configuration. Each test begins with an empty cart, a
 * started app and no checkout. Repository calls that take success and failure callbacks become
 * blocking calls through step, which runs them off the main thread while the main looper keeps
 * going.
 */
package co.belvirex.app.cart

import android.graphics.Color
import android.os.Parcel
import co.belvirex.app.awaitMain
import co.belvirex.app.idleUntil
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.CheckoutAddress
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.models.recharge.RechargeProduct
import co.belvirex.app.product
import co.belvirex.app.startApp
import co.belvirex.app.testfactories.TestProductJsonFactory.generateProductWithVariants
import co.belvirex.app.testfactories.TestProductJsonFactory.generateVariantJsonObject
import co.belvirex.app.utils.dataSources.promoengine.YMPromoEngineDataSource
import co.belvirex.app.utils.enums.PurchaseType
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.SuspendAsyncHelper.runAsSuspendAsync
import co.belvirex.app.utils.pokos.UserException
import co.belvirex.app.utils.repositories.cart.CartRepository
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import co.belvirex.app.utils.sealeds.CartUpdateOperation
import co.belvirex.app.utils.sealeds.CheckoutLoadingState.Failed
import co.belvirex.app.utils.sealeds.CheckoutLoadingState.Loaded
import co.belvirex.app.utils.sealeds.exceptions.AsyncException
import com.google.gson.JsonParser
import com.shopify.buy3.Storefront
import java.math.BigDecimal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper

@RunWith(RobolectricTestRunner::class)
class CartCheckoutTest {
    /**
     * The cart is cleared before start-up and the checkout after it, then queued main-thread work
     * runs, so each test begins with neither.
     */
    @Before fun start() { CartRepository.clear(); startApp(); CheckoutRepository.clear(); idleMainLooper() }

    /**
     * Builds a cart item from variant index v of the product with count n; the attributes are
     * copied into a new HashMap.
     */
    private fun item(p: Storefront.Product, v: Int = 0, n: Int = 1, a: Map<String, String> = mapOf()) =
        CartItem(p, p.variants.edges[v].node, n, HashMap(a))
    /**
     * Compares as doubles within 1e-9, so "25" matches 25.00 whatever the BigDecimal scale.
     */
    private fun assertAmount(e: String, a: BigDecimal?) = assertEquals(e.toDouble(), a!!.toDouble(), 1e-9)
    /**
     * Turns a success and failure callback pair into a return value or a thrown error, waiting
     * with the main looper running.
     */
    private fun <T> step(b: ((T) -> Unit, (Throwable) -> Unit) -> Unit): T = awaitMain { runAsSuspendAsync(b) }
    /**
     * The loading state is cleared first, so the Failed seen afterwards must come from this step.
     * The step's error is returned, and the test fails if the step succeeds.
     */
    private fun fails(b: ((Checkout) -> Unit, (Throwable) -> Unit) -> Unit): Throwable {
        CheckoutRepository.checkoutLoadingLiveData.value = null
        return runCatching { step(b) }.exceptionOrNull()!!.also {
            idleMainLooper(); assertEquals(Failed, CheckoutRepository.checkoutLoadingLiveData.value)
        }
    }
    /**
     * The flag is set before the cart change, so that change starts no checkout and a test can
     * then create one step by step.
     */
    private fun cartWithoutCheckout(vararg items: CartItem) {
        CheckoutRepository.ignoreNextCheckoutUpdate = true; CartRepository.setCartItems(items.toList()); idleMainLooper()
    }

    @Test fun cartItemPricesMessagesRepAndParcel() {
        val tee = product("1001")
        val plain = item(tee, n = 2)
        // The first variant of product 1001 costs 25, so two cost 50. With no discount attributes
        // there is neither a discounted price nor a message.
        assertAmount("25", plain.price); assertAmount("50", plain.getSubtotal())
        assertNull(plain.getDiscountedPrice()); assertNull(plain.getDiscountMessage())
        // With a subscription product, its price of 20 is the discounted price and the subtotal is
        // 2 × 20 = 40, even though _ds is also set.
        val sub = item(tee, n = 2, a = mapOf("_ds" to "x;y;100;Ds"))
            .apply { rechargeProduct = RechargeProduct(PurchaseType.SUBSCRIPTION, 20.0, 1, "month") }
        assertAmount("20", sub.getDiscountedPrice()); assertAmount("40", sub.getSubtotal())
        // A subscription price of 0 is not applied, so the subtotal stays at 2 × 25 = 50.
        assertAmount("50", item(tee, n = 2).apply { rechargeProduct = RechargeProduct(PurchaseType.SUBSCRIPTION, 0.0, 1, "month") }.getSubtotal())
        // Count and the gift attribute do not affect equality, so those two items collapse into
        // one set entry; plain and sub are not equal.
        assertEquals(1, setOf(plain, item(tee, n = 5, a = mapOf("gift" to "wrap"))).size); assertNotEquals(plain, sub); assertTrue(plain.equals(tee, "2001"))
        // _discounted_price is the line total, so 40.00 for 2 items gives 20 each. The subtotal
        // stays at the undiscounted 50, and the message is the second field of _discounts.
        val ym = item(tee, n = 2, a = mapOf("_discounted_price" to "40.00", "_discounts" to "10.0;20% off;percentage;;;1.0;;fixed"))
        assertAmount("20", ym.getDiscountedPrice()); assertAmount("50", ym.getSubtotal()); assertEquals("20% off", ym.getDiscountMessage())
        // _ds holds cents in its third field and the message in its fourth, so 2399 becomes 23.99.
        val ds = item(tee, a = mapOf("_ds" to "x;y;2399;Save now", "_fss" to "1", "gift" to "wrap"))
        assertAmount("23.99", ds.getDiscountedPrice()); assertEquals("Save now", ds.getDiscountMessage())
        assertEquals(3, ds.getAttributesInput().size)
        // Each value yields no discounted price: one at the full 25.00 with an empty message, one
        // with non-numeric cents and one with too few fields.
        for (bad in listOf("x;y;2500;", "x;y;no;m", "x;y")) assertNull(bad, item(tee, a = mapOf("_ds" to bad)).getDiscountedPrice())
        assertNull(item(tee, n = 0, a = mapOf("_ds" to "x;y;2000;m")).getDiscountedPrice())
        assertNull(item(tee, a = mapOf("_ds" to "x;y;2000")).getDiscountMessage())
        // The analytics model carries the ids without their gid prefix, plus the handle and the
        // count.
        assertEquals(listOf("1001", "2001", "tee", 2),
            plain.toCartItemAnalyticsModel().run { listOf(productId, variantId, handle, quantity) })
        val back = Parcel.obtain().run { sub.writeToParcel(this, 0); setDataPosition(0); CartItem.CREATOR.createFromParcel(this) }
        assertEquals(listOf(sub, 2, sub.customAttributes, sub.rechargeProduct),
            listOf(back, back.count, back.customAttributes, back.rechargeProduct))
        // After initCart the items are equal to the ones set, but only the gift attribute comes
        // back; the underscore-prefixed ones are gone.
        cartWithoutCheckout(ds, sub)
        // Keeps initCart's own cart update from creating a checkout.
        CheckoutRepository.ignoreNextCheckoutUpdate = true
        awaitMain { CartRepository.initCart() }; idleMainLooper()
        assertEquals(listOf(ds, sub), CartRepository.cartItems)
        assertEquals(listOf(mapOf("gift" to "wrap"), mapOf()), CartRepository.cartItems.map { it.customAttributes })
    }

    @Test fun checkoutFollowsTheCart() {
        val tee = product("1001")
        cartWithoutCheckout(item(tee))
        // One cart change uses up the flag, and no checkout was made.
        assertFalse(CheckoutRepository.ignoreNextCheckoutUpdate); assertNull(CheckoutRepository.checkout)
        CartRepository.setCartItems(listOf(item(tee))); idleUntil { CheckoutRepository.checkout != null }
        // A change while an update job runs cancels that job. Only the last cart, 3 of variant
        // 2004, reaches the checkout.
        CartRepository.setCartItems(listOf(item(tee, n = 2))); idleMainLooper()
        val first = CheckoutRepository.job!!
        CartRepository.setCartItems(listOf(item(product("1002"), n = 3))); idleMainLooper()
        assertTrue(first.isCancelled)
        idleUntil { CheckoutRepository.checkout!!.lineItems.singleOrNull()?.quantity == 3 }
        assertEquals("gid://shopify/ProductVariant/2004", CheckoutRepository.checkout!!.lineItems[0].variantId)
        CheckoutRepository.checkoutUpdateErrorLiveEvent.value = null
        // Variant index 2 has only 3 in stock, so asking for 9 fails with the backend's message.
        CartRepository.setCartItems(listOf(item(tee, v = 2, n = 9)))
        idleUntil { CheckoutRepository.checkoutUpdateErrorLiveEvent.value != null }
        assertEquals("Only 3 of Classic Tee left in stock", CheckoutRepository.checkoutUpdateErrorLiveEvent.value!!.message)
        CartRepository.clear(); idleMainLooper()
        assertNull(CheckoutRepository.checkout)
    }

    /**
     * The second change arrives before the checkout exists, and the checkout still ends with both
     * lines.
     */
    @Test fun cartChangeDuringCreationReachesTheCheckout() {
        val (tee, jacket) = listOf("1001", "1002").map(::product)
        CartRepository.setCartItems(listOf(item(tee)))
        CartRepository.setCartItems(listOf(item(tee), item(jacket)))
        idleUntil { CheckoutRepository.checkout?.lineItems?.size == 2 }
    }

    @Test fun checkoutStepsStoreTheReturnedCheckout() {
        cartWithoutCheckout(item(product("1002"), n = 2))
        // Creates the checkout from the cart: 2 jackets at 89 give a subtotal of 178.
        val created = step<Checkout> { s, f -> CheckoutRepository.checkout(s, f) }
        idleMainLooper(); assertEquals(Loaded, CheckoutRepository.checkoutLoadingLiveData.value)
        assertSame(created, CheckoutRepository.checkout); assertAmount("178", created.subtotalPrice)
        assertEquals(created.id, step<Checkout> { s, f -> CheckoutRepository.fetchCheckout(s, f) }.id)
        assertEquals("jane@shop.example", step<Checkout> { s, f -> CheckoutRepository.updateEmail("jane@shop.example", s, f) }.email)
        val address = CheckoutAddress("Jane", address1 = "1 Main St", city = "Springfield", country = "US", zip = "12345")
        step<Checkout> { s, f -> CheckoutRepository.updateShippingAddress(address, s, f) }
        assertEquals(address, CheckoutRepository.checkout!!.shippingCheckoutAddress.address)
        // Standard shipping is free and express costs 16, so choosing express gives 178 + 16 =
        // 194.
        val rates = step<List<ShippingRate>> { s, f -> CheckoutRepository.fetchShippingRates(s, f) }
        assertEquals(listOf("standard" to "0.00", "express" to "16.00"), rates.map { it.handle to it.price.toPlainString() })
        step<Checkout> { s, f -> CheckoutRepository.updateShippingRate(rates[1], s, f) }
        CheckoutRepository.checkout!!.run {
            assertEquals(listOf(created.id, "jane@shop.example", "express"), listOf(id, email, shippingRate?.handle))
            assertAmount("194", totalPrice)
        }
        // Negative prices are dropped and only the first rate of each handle is kept ("a" at 5,
        // not 3). The rest are sorted by price, giving b 1 then a 5.
        val rate = { h: String, p: Int -> ShippingRate(h, h, p.toBigDecimal()) }
        assertEquals(listOf(rate("b", 1), rate("a", 5)),
            CheckoutRepository.getFilteredShippingRates(listOf(rate("a", 5), rate("a", 3), rate("n", -1), rate("b", 1))))
    }

    @Test fun failingStepsPostFailed() {
        // Nine of a variant with three in stock fails at creation with a UserException, and no
        // checkout is stored.
        cartWithoutCheckout(item(product("1001"), v = 2, n = 9))
        assertTrue(fails { s, f -> CheckoutRepository.checkout(s, f) } is UserException)
        assertNull(CheckoutRepository.checkout)
        cartWithoutCheckout(item(product("1001")))
        val created = step<Checkout> { s, f -> CheckoutRepository.checkout(s, f) }
        // An invalid email and a blank city fail with the backend's messages and leave the stored
        // checkout unchanged.
        assertEquals("Email is invalid", fails { s, f -> CheckoutRepository.updateEmail("no-at", s, f) }.message)
        assertEquals("City can't be blank", fails { s, f ->
            CheckoutRepository.updateShippingAddress(CheckoutAddress(address1 = "1", country = "US", zip = "1"), s, f)
        }.message)
        assertSame(created, CheckoutRepository.checkout)
        // For an id the backend does not know, fetching reports NullDataException and updating
        // reports the backend's message.
        CheckoutRepository.checkout = Checkout("gid://shopify/Checkout/gone")
        assertTrue(fails { s, f -> CheckoutRepository.fetchCheckout(s, f) } is AsyncException.NullDataException)
        assertEquals("Checkout does not exist", fails { s, f -> CheckoutRepository.updateEmail("a@b.co", s, f) }.message)
    }

    @Test fun promoEngineConfigAndCartChange() {
        val ym = YMPromoEngineDataSource()
        fun productIn(vararg handles: String) = Storefront.Product(JsonParser.parseString("""{"collections":{"edges":[${
            handles.joinToString { """{"node":{"handle":"$it"}}""" }}]}}""").asJsonObject)
        val cart = listOf(item(product("1001"), n = 2), item(product("1003")))
        ym.getPromoConfig(cart[0].product)!!.run {
            assertEquals(listOf("20% off sale items", Color.parseColor("#D32F2F"), Color.WHITE, 20.0),
                listOf(message, backgroundColor, textColor, discountValue))
        }
        // A product in both sale and footwear gets the footwear rule; a product in neither gets no
        // config.
        ym.getPromoConfig(productIn("sale", "footwear"))!!.run {
            assertEquals(listOf("\$5 off footwear", Color.BLACK, Color.WHITE, "fixed"),
                listOf(message, backgroundColor, textColor, discountType))
        }
        assertNull(ym.getPromoConfig(productIn("shirts")))
        // Items come back in order with their counts unchanged. 2 × 25 at 20% off makes 40.00, and
        // 1003's line comes to 55.00 after the fixed $5.
        val items = (awaitMain { ym.onCartProductsChange(cart) } as CartUpdateOperation.Success).cartItems
        assertEquals(listOf("2001" to 2, "2006" to 1), items.map { it.variant.id.toString().substringAfterLast('/') to it.count })
        assertEquals(listOf("40.00", "55.00"), items.map { it.customAttributes!!["_discounted_price"] })
        assertAmount("20", items[0].getDiscountedPrice()); assertEquals("20% off sale items", items[0].getDiscountMessage())
        assertEquals("5.0;\$5 off footwear;fixed", items[1].customAttributes!!["_discounts"])
        // the engine gets whole cents: 19.99 is 1999, twice 3998
        PreferencesHelper.instance.currency = "USD"
        val cents = generateProductWithVariants(listOf(generateVariantJsonObject(presentmentPrices = listOf("19.99" to "USD"))))
        // Called by reflection because the method is not reachable otherwise; it is passed the
        // items, the subtotal 39.98 and the count 2.
        val json = YMPromoEngineDataSource::class.java.declaredMethods.single { it.name == "formatCartDiscountJson" }
            .apply { isAccessible = true }.invoke(ym, listOf(item(cents, n = 2)), 39.98, 2) as Map<*, *>
        assertEquals(listOf(3998, 3998), listOf(json["subtotal"], (json["line_items"] as List<*>).map { (it as Map<*, *>)["price"] }.single()))
    }
}
