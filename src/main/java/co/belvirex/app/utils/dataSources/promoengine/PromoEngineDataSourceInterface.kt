package co.belvirex.app.utils.dataSources.promoengine

import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.promobanner.PromoBannerConfig
import co.belvirex.app.utils.sealeds.CartUpdateOperation
import com.shopify.buy3.Storefront

interface PromoEngineDataSourceInterface {
    /** True when a cart change should create a checkout even if none exists yet. */
    val createCheckoutOnCartModified: Boolean

    suspend fun init()

    /** Drops the promo attributes (see CartItem) from each item, in place. */
    fun removeDiscountFromCartItems(cartItems: List<CartItem>) {
        cartItems.forEach { item -> item.customAttributes?.keys?.removeAll(PROMO_ATTRIBUTES) }
    }

    fun getPromoConfig(product: Storefront.Product): PromoBannerConfig?

    suspend fun applyDiscount(discountCode: String, cartItems: List<CartItem>): CartUpdateOperation?

    fun onCurrencyChange()

    suspend fun onCartProductsChange(newCartItems: List<CartItem>): CartUpdateOperation?

    companion object {
        val PROMO_ATTRIBUTES = setOf("_discounted_price", "_discounts", "_ds")
    }
}
