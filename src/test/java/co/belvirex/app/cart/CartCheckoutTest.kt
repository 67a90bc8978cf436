package co.belvirex.app.cart

import android.graphics.Color
import android.os.Parcel
import co.belvirex.app.*
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.checkout.*
import co.belvirex.app.models.recharge.RechargeProduct
import co.belvirex.app.utils.dataSources.promoengine.YMPromoEngineDataSource
import co.belvirex.app.utils.dataSources.shopify.products.ShopifyProductsDataSource as Products
import co.belvirex.app.utils.enums.PurchaseType
import co.belvirex.app.utils.helpers.SuspendAsyncHelper.runAsSuspendAsync as call
import co.belvirex.app.utils.pokos.UserException
import co.belvirex.app.utils.repositories.cart.CartRepository as Cart
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository as Co
import co.belvirex.app.utils.sealeds.CartUpdateOperation
import co.belvirex.app.utils.sealeds.CheckoutLoadingState.*
import co.belvirex.app.utils.sealeds.exceptions.AsyncException
import com.google.gson.JsonParser
import com.shopify.buy3.Storefront
import java.math.BigDecimal
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper.idleMainLooper as idle

@RunWith(RobolectricTestRunner::class)
class CartCheckoutTest {
    @Before fun start() { Cart.clear(); startApp(); Co.clear(); idle() }

    private fun p(id: String) = awaitMain { Products.findProductById(id) }
    private fun item(p: Storefront.Product, v: Int = 0, n: Int = 1, a: Map<String, String> = mapOf()) =
        CartItem(p, p.variants.edges[v].node, n, HashMap(a))
    private fun eq(e: String, a: BigDecimal?) = assertEquals(e.toDouble(), a!!.toDouble(), 1e-9)
    private fun <T> step(b: ((T) -> Unit, (Throwable) -> Unit) -> Unit): T = awaitMain { call(b) }
    private fun fails(b: ((Checkout) -> Unit, (Throwable) -> Unit) -> Unit): Throwable {
        Co.checkoutLoadingLiveData.value = null
        return runCatching { step(b) }.exceptionOrNull()!!.also { idle(); assertEquals(Failed, Co.checkoutLoadingLiveData.value) }
    }
    private fun cartWithoutCheckout(vararg items: CartItem) { Co.ignoreNextCheckoutUpdate = true; Cart.setCartItems(items.toList()); idle() }

    @Test fun cartItemPricesMessagesRepAndParcel() {
        val tee = p("1001")
        val plain = item(tee, n = 2)
        eq("25", plain.price); eq("50", plain.getSubtotal()); assertNull(plain.getDiscountedPrice()); assertNull(plain.getDiscountMessage())
        val sub = item(tee, n = 2, a = mapOf("_ds" to "x;y;100;Ds")).apply { rechargeProduct = RechargeProduct(PurchaseType.SUBSCRIPTION, 20.0, 1, "month") }
        eq("20", sub.getDiscountedPrice()); eq("40", sub.getSubtotal())
        assertEquals(plain, item(tee, n = 5)); assertNotEquals(plain, sub); assertTrue(plain.equals(tee, "2001"))
        val ym = item(tee, n = 2, a = mapOf("_discounted_price" to "40.00", "_discounts" to "10.0;20% off;percentage;;;1.0;;fixed"))
        eq("20", ym.getDiscountedPrice()); eq("50", ym.getSubtotal()); assertEquals("20% off", ym.getDiscountMessage())
        val ds = item(tee, a = mapOf("_ds" to "x;y;2399;Save now", "_fss" to "1", "gift" to "wrap"))
        eq("23.99", ds.getDiscountedPrice()); assertEquals("Save now", ds.getDiscountMessage())
        assertEquals(3, ds.getAttributesInput().size)
        for (bad in listOf("x;y;2500;", "x;y;no;m", "x;y")) assertNull(bad, item(tee, a = mapOf("_ds" to bad)).getDiscountedPrice())
        assertNull(item(tee, n = 0, a = mapOf("_ds" to "x;y;2000;m")).getDiscountedPrice())
        assertEquals(listOf("1001", "2001", "tee", 2), plain.toCartItemAnalyticsModel().run { listOf(productId, variantId, handle, quantity) })
        val back = Parcel.obtain().run { sub.writeToParcel(this, 0); setDataPosition(0); CartItem.CREATOR.createFromParcel(this) }
        assertEquals(listOf(sub, 2, sub.customAttributes, sub.rechargeProduct), listOf(back, back.count, back.customAttributes, back.rechargeProduct))
        cartWithoutCheckout(ds, sub)
        Co.ignoreNextCheckoutUpdate = true
        awaitMain { Cart.initCart() }; idle()
        assertEquals(listOf(ds, sub), Cart.cartItems)
        assertEquals(listOf(mapOf("gift" to "wrap"), mapOf()), Cart.cartItems.map { it.customAttributes })
    }

    @Test fun checkoutFollowsTheCart() {
        val tee = p("1001")
        cartWithoutCheckout(item(tee))
        assertFalse(Co.ignoreNextCheckoutUpdate); assertNull(Co.checkout)
        Cart.setCartItems(listOf(item(tee))); idleUntil { Co.checkout != null }
        Cart.setCartItems(listOf(item(tee, n = 2))); idle()
        val first = Co.job!!
        Cart.setCartItems(listOf(item(p("1002"), n = 3))); idle()
        assertTrue(first.isCancelled)
        idleUntil { Co.checkout!!.lineItems.singleOrNull()?.quantity == 3 }
        assertEquals("gid://shopify/ProductVariant/2004", Co.checkout!!.lineItems[0].variantId)
        Co.checkoutUpdateErrorLiveEvent.value = null
        Cart.setCartItems(listOf(item(tee, v = 2, n = 9))); idleUntil { Co.checkoutUpdateErrorLiveEvent.value != null }
        assertEquals("Only 3 of Classic Tee left in stock", Co.checkoutUpdateErrorLiveEvent.value!!.message)
        Cart.clear(); idle()
        assertNull(Co.checkout)
    }

    @Test fun checkoutStepsStoreTheReturnedCheckout() {
        cartWithoutCheckout(item(p("1002"), n = 2))
        val created = step<Checkout> { s, f -> Co.checkout(s, f) }
        idle(); assertEquals(Loaded, Co.checkoutLoadingLiveData.value)
        assertSame(created, Co.checkout); eq("178", created.subtotalPrice)
        assertEquals(created.id, step<Checkout> { s, f -> Co.fetchCheckout(s, f) }.id)
        assertEquals("jane@shop.example", step<Checkout> { s, f -> Co.updateEmail("jane@shop.example", s, f) }.email)
        val address = CheckoutAddress("Jane", address1 = "1 Main St", city = "Springfield", country = "US", zip = "12345")
        step<Checkout> { s, f -> Co.updateShippingAddress(address, s, f) }
        assertEquals(address, Co.checkout!!.shippingCheckoutAddress.address)
        val rates = step<List<ShippingRate>> { s, f -> Co.fetchShippingRates(s, f) }
        assertEquals(listOf("standard" to "0.00", "express" to "16.00"), rates.map { it.handle to it.price.toPlainString() })
        step<Checkout> { s, f -> Co.updateShippingRate(rates[1], s, f) }
        Co.checkout!!.run { assertEquals(listOf(created.id, "jane@shop.example", "express"), listOf(id, email, shippingRate?.handle)); eq("194", totalPrice) }
        val r = { h: String, p: Int -> ShippingRate(h, h, p.toBigDecimal()) }
        assertEquals(listOf(r("b", 1), r("a", 5)), Co.getFilteredShippingRates(listOf(r("a", 5), r("a", 3), r("n", -1), r("b", 1))))
    }

    @Test fun failingStepsPostFailed() {
        cartWithoutCheckout(item(p("1001"), v = 2, n = 9))
        assertTrue(fails { s, f -> Co.checkout(s, f) } is UserException)
        assertNull(Co.checkout)
        cartWithoutCheckout(item(p("1001")))
        val created = step<Checkout> { s, f -> Co.checkout(s, f) }
        assertEquals("Email is invalid", fails { s, f -> Co.updateEmail("no-at", s, f) }.message)
        assertEquals("City can't be blank", fails { s, f -> Co.updateShippingAddress(CheckoutAddress(address1 = "1", country = "US", zip = "1"), s, f) }.message)
        assertSame(created, Co.checkout)
        Co.checkout = Checkout("gid://shopify/Checkout/gone")
        assertTrue(fails { s, f -> Co.fetchCheckout(s, f) } is AsyncException.NullDataException)
        assertEquals("Checkout does not exist", fails { s, f -> Co.updateEmail("a@b.co", s, f) }.message)
    }

    @Test fun promoEngineConfigAndCartChange() {
        val ym = YMPromoEngineDataSource()
        fun product(vararg handles: String) = Storefront.Product(JsonParser.parseString("""{"collections":{"edges":[${
            handles.joinToString { """{"node":{"handle":"$it"}}""" }}]}}""").asJsonObject)
        val cart = listOf(item(p("1001"), n = 2), item(p("1003")))
        ym.getPromoConfig(cart[0].product)!!.run {
            assertEquals(listOf("20% off sale items", Color.parseColor("#D32F2F"), Color.WHITE, 20.0), listOf(message, backgroundColor, textColor, discountValue))
        }
        ym.getPromoConfig(product("sale", "footwear"))!!.run {
            assertEquals(listOf("\$5 off footwear", Color.BLACK, Color.WHITE, "fixed"), listOf(message, backgroundColor, textColor, discountType))
        }
        assertNull(ym.getPromoConfig(product("shirts")))
        val items = (awaitMain { ym.onCartProductsChange(cart) } as CartUpdateOperation.Success).cartItems
        assertEquals(listOf("2001" to 2, "2006" to 1), items.map { it.variant.id.toString().substringAfterLast('/') to it.count })
        assertEquals(listOf("40.00", "55.00"), items.map { it.customAttributes!!["_discounted_price"] })
        eq("20", items[0].getDiscountedPrice()); assertEquals("20% off sale items", items[0].getDiscountMessage())
        assertEquals("5.0;\$5 off footwear;fixed", items[1].customAttributes!!["_discounts"])
    }
}
