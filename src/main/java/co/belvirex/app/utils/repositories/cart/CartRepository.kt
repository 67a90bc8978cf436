package co.belvirex.app.utils.repositories.cart

import androidx.lifecycle.MutableLiveData
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.utils.dataSources.shopify.products.ShopifyProductsDataSource
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.PreferencesHelperInterface
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository

/**
 * The cart. Items are stored as CartItemRep (ids only) in preferences and rebuilt with their
 * Shopify products and variants by initCart. cartItemsLiveData carries every change.
 */
object CartRepository {

    private val preferencesHelper: PreferencesHelperInterface
        get() = PreferencesHelper.instance

    val cartItemsLiveData = MutableLiveData<List<CartItem>?>()

    val cartItems: List<CartItem>
        get() = cartItemsLiveData.value.orEmpty()

    /**
     * Rebuilds the stored items from the products of the shop. Items whose product or variant the
     * shop no longer has are dropped, and the store is updated to match.
     */
    suspend fun initCart() {
        CheckoutRepository.followCart()
        val reps = preferencesHelper.cartItems.orEmpty()
        if (reps.isEmpty()) {
            cartItemsLiveData.postValue(emptyList())
            return
        }
        val products = ShopifyProductsDataSource.findProductsById(reps.map { it.productId }.distinct())
        val items = reps.mapNotNull { rep ->
            val product = products.firstOrNull { it.id.toString() == rep.productId } ?: return@mapNotNull null
            val variant = product.variants.edges.map { it.node }.firstOrNull { it.id.toString() == rep.variantId }
                ?: return@mapNotNull null
            CartItem(product, variant, rep.count, rep.customAttributes ?: HashMap(), rep.rechargeProduct)
        }
        setCartItems(items)
    }

    /** Stores the items and posts them to cartItemsLiveData. */
    fun setCartItems(items: List<CartItem>) {
        preferencesHelper.cartItems = items.map { it.getAsRep() }
        cartItemsLiveData.postValue(items)
    }

    fun clear() {
        preferencesHelper.cartItems = null
        cartItemsLiveData.postValue(emptyList())
    }
}
