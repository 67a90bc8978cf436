/*
 * Works out promo banner styling for a product and sends each cart change to a remote promo engine
 * to rebuild the cart with its discounts. getPromoConfig matches a product's collection handles
 * against the configured banners. onCartProductsChange turns the cart into JSON
 * (formatCartDiscountJson) and calls the Parse Cloud function named by the integration's "url"
 * field (updateCartWithPromoBanners). It then reads line items from the reply
 * (deserializeCartItemsFromPromoBannerJSON), fetches their Shopify variants and pairs them into
 * CartItems. Config, app id and integration are read again on every access, so nothing is cached
 * between calls.
 */
package co.belvirex.app.utils.dataSources.promoengine

import co.belvirex.app.R
import co.belvirex.app.models.DeserializedCartItemRepresentation
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.promobanner.PromoBanner
import co.belvirex.app.models.promobanner.PromoBannerConfig
import co.belvirex.app.models.promobanner.PromoBannerPosition
import co.belvirex.app.models.settings.integrations.promoengine.PromoEngineIntegration
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.dataSources.shopify.variants.ShopifyVariantsDataSource
import co.belvirex.app.utils.dataSources.shopify.variants.VariantsDataSourceInterface
import co.belvirex.app.utils.extensions.getAsColor
import co.belvirex.app.utils.extensions.shopify.currencyCompareAtPrice
import co.belvirex.app.utils.extensions.shopify.currencyPrice
import co.belvirex.app.utils.extensions.shopify.price
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.PreferencesHelperInterface
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.helpers.RawIdHelperInterface
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import co.belvirex.app.utils.repositories.resourcerepository.ResourceRepository
import co.belvirex.app.utils.sealeds.CartUpdateOperation
import com.google.gson.Gson
import com.parse.FunctionCallback
import com.parse.ParseCloud
import com.shopify.buy3.Storefront
import kotlin.math.roundToInt

class YMPromoEngineDataSource(
    private val preferencesHelper: PreferencesHelperInterface = PreferencesHelper.instance,
    private val checkoutRepository: CheckoutRepository = CheckoutRepository,
    private val shopifyVariantsDataSource: VariantsDataSourceInterface = ShopifyVariantsDataSource,
    private val rawIdHelper: RawIdHelperInterface = RawIdHelper
): PromoEngineDataSourceInterface {

    /**
     * Scale factor from major currency units to the integer minor units that the promo engine
     * payload uses for prices and totals.
     */
    private val PRICE_MULTIPLIER = 100

    override val createCheckoutOnCartModified: Boolean = true

    /**
     * These getters re-read preferences and the global configuration on each access, so later
     * setting changes are seen without rebuilding this object.
     */
    private val appId: String?
        get() = preferencesHelper.appId
    private val promoBanners: List<PromoBanner>?
        get() = BelvirexConfiguration.settings?.promoConfig?.promoBanners
    private val promoBannersRaw: List<HashMap<String, Any>>?
        get() = BelvirexConfiguration.settings?.promoConfig?.promoBannersRaw

    /**
     * Picks the first integration in list order that is a PromoEngineIntegration and is enabled;
     * it is null when none qualifies, and that null is then passed as the cloud function name.
     */
    private val integration: PromoEngineIntegration?
        get() = BelvirexConfiguration.app?.settings?.getIntegrations(Gson())?.firstOrNull {
            it is PromoEngineIntegration && it.enabled
        } as? PromoEngineIntegration

    override suspend fun init() {}

    override fun removeDiscountFromCartItems(cartItems: List<CartItem>) = super.removeDiscountFromCartItems(cartItems)

    /**
     * Returns the first banner, in config order, whose include handle is among the product's
     * collection handles and whose exclude handle is not; the handles are matched as plain
     * strings.
     */
    override fun getPromoConfig(product: Storefront.Product): PromoBannerConfig? {
        val collectionIds = product.collections?.edges?.mapNotNull {
            it?.node?.handle
        }
        promoBanners?.forEach { promoBox ->

            // Skip this banner if the product fits its exclude parameters.
            if (collectionIds?.contains(promoBox.exclude?.collectionIncludes) == true) return@forEach

            val includeId = promoBox.include?.collectionIncludes

            val backgroundColor = promoBox.colors?.backgroundOrFallback?.getAsColor()
                ?: ResourceRepository.getColorInt(R.color.black)
            val textColor = promoBox.colors?.textOrFallback?.getAsColor()?.let {
                // A text color equal to the background would be unreadable, so white is used
                // instead; white is also used when no text color parses.
                if (it == backgroundColor) ResourceRepository.getColorInt(R.color.white)
                else it
            } ?: ResourceRepository.getColorInt(R.color.white)

            if (collectionIds?.contains(includeId) == true) {
                return PromoBannerConfig(
                    message = promoBox.message,
                    textColor = textColor,
                    backgroundColor = backgroundColor,
                    promoType = promoBox.promoType,
                    discountType = promoBox.discount?.discountType,
                    discountValue = promoBox.discount?.discount,
                    promoBannerPosition = PromoBannerPosition.IMAGE_OVERLAY
                )
            }
        }
        // Reached when there are no banners or none include one of the product's collections.
        return null
    }

    override suspend fun applyDiscount(discountCode: String, cartItems: List<CartItem>) = null

    override fun onCurrencyChange() = Unit

    /**
     * Returns null when the raw banner config or app id is missing, or when the cloud call, the
     * reply cast or the variant lookup throws.
     */
    override suspend fun onCartProductsChange(newCartItems: List<CartItem>): CartUpdateOperation? {

        val promoBannersJSON = promoBannersRaw ?: return null
        val appId = this.appId ?: return null

        // A missing subtotal is sent as 0.0, and the item count is the sum of line quantities, so
        // counts of 2 and 3 give 5.
        val cartJSON = formatCartDiscountJson(
            newCartItems,
            checkoutRepository.finalSubtotal?.toDouble() ?: 0.0,
            newCartItems.map { it.count }.sum()
        )

        val cartParams = mapOf(
            "appId" to appId,
            "cart" to cartJSON,
            "promos" to promoBannersJSON,
        )

        val result: Any?
        try {
            // Bridges the Parse callback into this suspend function; any exception raised while
            // waiting ends the update with null.
            result = SuspendAsyncHelper.runAsSuspendAsync { success, failure ->
                updateCartWithPromoBanners(cartParams, success, failure)
            }

        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        val jsonObjectHashMap = try {
            // Generics are erased, so this cast only checks that the reply is a HashMap, not its
            // key or value types.
            result as HashMap<String, Any>
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        val deserializedCartItems = deserializeCartItemsFromPromoBannerJSON(jsonObjectHashMap)
        val variantIds = deserializedCartItems.mapNotNull { it.id }
        val variants = try {
            shopifyVariantsDataSource.findVariantsById(variantIds, null)
        } catch (e: Exception) {
            e.printStackTrace()
            return null
        }

        // Items whose variant lookup finds no matching variant or product are left out of the
        // rebuilt cart.
        return CartUpdateOperation.Success(cartItemsFromDeserializedItems(deserializedCartItems, variants))
    }

    /**
     * Success is called only when there is no exception and the response is non-null; otherwise
     * failure gets the Parse exception or a new one for an empty reply.
     */
    private fun updateCartWithPromoBanners(params: Map<String, Any>, success: (HashMap<String, Any>) -> Unit, failure: (Exception) -> Unit) {
        ParseCloud.callFunctionInBackground(
            integration?.getFieldAsString("url"),
            params,
            FunctionCallback<HashMap<String, Any>> { response, exception ->
                if (exception == null && response != null) success(response)
                else failure(exception ?: Exception("Empty promo engine response"))
            }
        )
    }

    /**
     * Pairs items and variants by position, not by id, and drops pairs whose ids differ. With
     * items [A,B,C] and variants [A,C], the pairs are (A,A) and (B,C), so only A survives. A
     * missing quantity becomes -1.
     */
    private fun cartItemsFromDeserializedItems(deserializedCartItems: List<DeserializedCartItemRepresentation>, variants: List<Storefront.ProductVariant>): List<CartItem> {

        return deserializedCartItems.zip(variants)
            .filter { (deserializedCartItem, variant) ->
                deserializedCartItem.id == variant.id.toString()
            }.mapNotNull { (deserializedCartItem, variant) ->

                variant.product?.let { product ->

                    CartItem(
                        product,
                        variant,
                        deserializedCartItem.quantity ?: -1,
                        deserializedCartItem.customAttributes ?: hashMapOf()
                    )
                }
            }
    }

    /**
     * Builds a cart-shaped map with no discounts applied. Line prices are doubles in major units,
     * while unit prices and totals are rounded minor-unit integers.
     */
    private fun formatCartDiscountJson(products: List<CartItem>, finalSubTotal: Double, itemQuantity: Int): Map<String, Any> {

        val lineItems = products.map { cartItem ->

            val productId = rawIdHelper.rawId(cartItem.product)
            // Unrounded major-unit line total: 12.5 times 3 gives 37.5.
            val linePrice = cartItem.product.price.toDouble() * cartItem.count
            val variantId = rawIdHelper.rawId(cartItem.variant)
            val collectionIds = cartItem.product.collections?.edges?.mapNotNull {
                it?.node?.handle
            }

            // Unit price in minor units, rounded to the nearest one, then multiplied by count:
            // 12.5 → 1250, times 3 → 3750.
            val price = (cartItem.product.price.toDouble() * PRICE_MULTIPLIER).roundToInt().times(cartItem.count)

            // Keeps at most the first 100 handles, comma-joined. If that result is null or blank,
            // it falls back to the item's stored "_collection_ids" attribute, which may itself be
            // absent.
            val collectionIdsProperty = collectionIds?.subList(0, minOf(100, collectionIds.size))?.joinToString(",")
                .let { if (it.isNullOrBlank()) cartItem.customAttributes?.get("_collection_ids") else it }

            mapOf<String, Any>(
                "id" to variantId,
                "line_price" to linePrice,
                "original_line_price" to linePrice,
                "is_discounted" to false,
                "has_line_price_changed" to false,
                "have_properties_changed" to false,
                "quantity" to cartItem.count,
                "discounts" to listOf<Any>(),

                "variant_id" to variantId,
                "title" to cartItem.product.title,
                "price" to price,
                "original_price" to price,
                "total_discount" to 0,
                "discounted_price" to price,
                "product_id" to productId,
                "handle" to cartItem.product.handle,
                "variant" to mapOf(
                    "id" to variantId,
                    "compare_at_price" to cartItem.variant.currencyCompareAtPrice.toDouble(),
                    "price" to cartItem.variant.currencyPrice.toDouble()
                ),

                "properties" to mapOf("_collection_ids" to collectionIdsProperty)
            )
        }

        // All four totals use the same rounded subtotal: 24.99 becomes 2499.
        return mapOf(
            "original_total_price" to (finalSubTotal * PRICE_MULTIPLIER).roundToInt(),
            "subtotal" to (finalSubTotal * PRICE_MULTIPLIER).roundToInt(),
            "total_discount" to 0,
            "item_count" to itemQuantity,
            "subtotal_price" to (finalSubTotal * PRICE_MULTIPLIER).roundToInt(),
            "subtotal_price_was" to (finalSubTotal * PRICE_MULTIPLIER).roundToInt(),
            "discounts" to listOf<Any>(),
            "line_items" to lineItems
        )
    }

    /**
     * Reads cart.line_items from the reply and returns an empty list when either is missing. A
     * line is skipped when it lacks an Int quantity, a properties map or a string variant id.
     */
    fun deserializeCartItemsFromPromoBannerJSON(jsonMap: HashMap<String, Any>): List<DeserializedCartItemRepresentation> {

        val cart = jsonMap["cart"] as? HashMap<String, Any>
        val lineItems = cart?.get("line_items") as? List<*>

        return lineItems?.mapNotNull mapper@{ lineItem ->

            lineItem as HashMap<String, Any>

            // The quantity must arrive as an Int; a Long or Double value drops the line.
            val quantity = lineItem["quantity"] as? Int ?: return@mapper null
            val properties = lineItem["properties"] as? HashMap<String, Any> ?: return@mapper null

            val customAttributes = hashMapOf<String, String>()
            properties["_collection_ids"]
                ?.let { it as? String }
                ?.let { customAttributes["_collection_ids"] = it }
            // Each discount map becomes "amount;message;type", and the entries are joined with
            // ";;;". For example {amount: 5, message: "Sale", type: "pct"} becomes "5.0;Sale;pct".
            // An empty list leaves the attribute unset.
            properties["_discounts"]
                ?.let { it as? List<*> }
                ?.map {
                    (it as? HashMap<*, *>)?.let { discount -> deserializeDiscount(discount) }
                }
                ?.let { if (it.isNotEmpty()) customAttributes["_discounts"] = it.joinToString(";;;") }

            properties["_discounted_price"]
                ?.let { it as? String }
                ?.let { customAttributes["_discounted_price"] = it }

            ((lineItem["variant"] as? HashMap<String, Any>) ?: hashMapOf()).let { variant ->

                variant["id"]
                    ?.let { it as? String }
                    ?.let {
                        // The converted id is what cartItemsFromDeserializedItems later compares
                        // with variant.id.toString().
                        DeserializedCartItemRepresentation(
                            rawIdHelper.toVariantId(it), quantity, customAttributes
                        )
                    }
            }
        } ?: listOf()
    }

    /**
     * The amount accepts a Double or an Int and defaults to 0.0, so an Int 5 is written as "5.0".
     * A missing message or type becomes an empty field.
     */
    private fun deserializeDiscount(discount: HashMap<*, *>): String {
        val amount = (discount["amount"] as? Double ?: (discount["amount"] as? Int)?.toDouble() ?: 0.0).toString()
        val message =(discount["message"] as? String ?: "")
        val type = (discount["type"] as? String ?: "")
        return "$amount;$message;$type"
    }
}
