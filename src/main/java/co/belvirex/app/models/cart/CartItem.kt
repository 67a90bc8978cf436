/*
 * Represents one cart line: a Shopify product and variant, a quantity, custom attributes and
 * optional subscription data. A discounted price is chosen by subscription first, then a promo
 * marked by "_discounted_price" and "_discounts", then one carried in "_ds". Promo totals in the
 * attributes cover the whole line and are split per item. Equality uses product id, variant id and
 * subscription data only, and the parcel read order mirrors the write order exactly.
 */
package co.belvirex.app.models.cart

import android.os.Parcel
import android.os.Parcelable

import co.belvirex.app.analytics.models.CartItemAnalyticsModel
import co.belvirex.app.models.recharge.RechargeProduct
import co.belvirex.app.utils.enums.PurchaseType
import co.belvirex.app.utils.extensions.orZero
import co.belvirex.app.utils.extensions.shopify.getCurrencyPrice
import co.belvirex.app.utils.helpers.RawIdHelper

import com.shopify.buy3.Storefront

import java.math.BigDecimal
import java.math.RoundingMode

data class CartItem(
    val product: Storefront.Product,
    var variant: Storefront.ProductVariant,
    var count: Int = 1,
    var customAttributes: HashMap<String, String>? = HashMap(),
    var rechargeProduct: RechargeProduct? = null,

    // this is a promotional item (marked as free)
    var isFreeGift: Boolean = false,

    //saves favorited product state
    var isFavorited: Boolean = false,
) : Parcelable {

    // Custom attribute keys that should not be persisted in the cart.
    private val nonPersistableKeys = setOf(
        "_ds",
        "_fss"
    )

    /**
     * Read from variant on every access, so it follows any later change to the var variant.
     */
    val price: BigDecimal
        get() = variant.getCurrencyPrice()

    val isSubscription: Boolean
        get() = rechargeProduct?.selectedPurchaseType == PurchaseType.SUBSCRIPTION

    /**
     * A subscription item never falls through to promo prices, even if it carries promo
     * attributes. compareTo ignores scale, so 10.0 against a price of 10.00 counts as no discount
     * and gives null.
     */
    fun getDiscountedPrice(): BigDecimal? {
        val discount =
            when {
                isSubscription -> getRechargePrice()
                isYMPromoBanner() -> ymPromoBannerPrice
                isDiffPromo() -> diffPromoPrice
                else -> null
            }
        return discount?.takeIf { it.compareTo(price) != 0 }
    }

    fun getDiscountMessage(): String? {
        return when {
            isYMPromoBanner() -> ymPromoBannerDiscountMessage
            isDiffPromo() -> diffPromoMessage
            else -> null
        }
    }

    /**
     * Only subscription items use a discounted price here, and promo prices leave the subtotal
     * unchanged. For example, price 20 with a 10% subscription discount and count 3 gives 18 × 3 =
     * 54.
     */
    fun getSubtotal(): BigDecimal = (if (isSubscription) getDiscountedPrice() ?: price
    else variant.getCurrencyPrice())
        .times(count.toBigDecimal())

    /**
     * Attributes go through persistableCustomAttributes, so "_ds" and "_fss" are dropped from the
     * stored form.
     */
    fun getAsRep(): CartItemRep =
        CartItemRep(product.id.toString(), variant.id.toString(), count, persistableCustomAttributes, rechargeProduct)

    fun getAttributesInput() =
        customAttributes?.entries?.map { entry -> Storefront.AttributeInput(entry.key, entry.value) } ?: listOf()

    fun equals(product: Storefront.Product, variant: Storefront.ProductVariant): Boolean =
        equals(product, RawIdHelper.rawId(variant))

    /**
     * Compares raw ids only, so subscription data is ignored here, unlike in the equals override
     * below.
     */
    fun equals(product: Storefront.Product, variantId: String): Boolean =
        RawIdHelper.rawId(product) == RawIdHelper.rawId(this.product) && variantId == RawIdHelper.rawId(this.variant)

    /**
     * count, attributes and both flags are left out, so two lines of the same variant with
     * different quantities are equal. hashCode uses the same three fields to stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (other !is CartItem) return false
        return product.id == other.product.id && variant.id == other.variant.id && rechargeProduct == other.rechargeProduct
    }

    /**
     * discountAmount is treated as a percentage: 15 becomes 0.15 and the price is multiplied by
     * 0.85, so 20 gives 17. A missing amount counts as zero and leaves the price unchanged.
     */
    fun getRechargePrice(): BigDecimal =
        rechargeProduct?.discountAmount.orZero()
            .div(100.0)
            .let { discountPercent ->
                variant.getCurrencyPrice()
                    .multiply(BigDecimal(1 - discountPercent))
            }

    fun toCartItemAnalyticsModel(): CartItemAnalyticsModel = CartItemAnalyticsModel(
        productId = RawIdHelper.rawId(product),
        variantId = RawIdHelper.rawId(variant),
        handle = product.handle,
        price = price,
        quantity = count
    )

    /**
     * Both keys must be present; either one alone does not count as this promo.
     */
    private fun isYMPromoBanner(): Boolean {
        return customAttributes != null &&
                customAttributes!!.isNotEmpty() &&
                customAttributes!!.containsKey("_discounted_price") &&
                customAttributes!!.containsKey("_discounts")
    }

    private fun isDiffPromo(): Boolean {
        return customAttributes != null &&
                customAttributes!!.isNotEmpty() &&
                customAttributes!!.containsKey("_ds")
    }

    private val ymPromoBannerPrice: BigDecimal?
        get() {
            // getValue throws on a missing key and toBigDecimal throws on bad text; both are
            // caught and end as null, so a malformed attribute means no promo price.
            val totalPrice = try {
                customAttributes?.getValue("_discounted_price")?.toBigDecimal()
            } catch (e: Exception) {
                null
            }
            return totalPrice?.perItemPrice()
        }

    private val diffPromoPrice: BigDecimal?
        get() {
            val totalPrice = try {
                // The third ";" field, divided by 100, is the line total. "a;b;1500" gives 15,
                // which is 5 per item for count 3. Too few fields or non-numeric text is caught
                // and gives null.
                customAttributes?.getValue("_ds")
                    ?.split(";")
                    ?.get(2)
                    ?.toBigDecimal()
                    ?.divide(BigDecimal(100.0))
            } catch (e: Exception) {
                null
            }
            return totalPrice?.perItemPrice()
        }

    /**
     * Keeps the total's scale with HALF_EVEN rounding, so 10.00 over 3 items gives 3.33. A count
     * of zero or less gives null instead of dividing.
     */
    private fun BigDecimal.perItemPrice(): BigDecimal? {
        return count.toBigDecimal()
            .takeIf { it > BigDecimal.ZERO }
            ?.let { countDecimal ->
                divide(countDecimal, RoundingMode.HALF_EVEN)
            }
    }

    private val ymPromoBannerDiscountMessage: String?
        get() {
            // Entries are separated by ";;;", and each entry's second ";" field is its message.
            // "x;10% off;;;y;Free ship" yields "10% off" and "Free ship" on separate lines, and
            // entries without a non-empty second field are dropped.
            val discountMessage =
                customAttributes?.get("_discounts")?.split(";;;")
                    ?.mapNotNull { it.split(";").getOrNull(1)?.takeIf { it.isNotEmpty() } }


            return if (discountMessage.isNullOrEmpty()) {
                null
            } else {
                discountMessage.joinToString(separator = "\n")
            }
        }

    /**
     * The fourth ";" field of _ds is the message, and a missing or empty one gives null.
     */
    private val diffPromoMessage: String?
        get() {
            // getValue throws if "_ds" is absent; getDiscountMessage reads this only after
            // isDiffPromo has found the key.
            return customAttributes?.getValue("_ds")
                ?.split(";")
                ?.getOrNull(3)
                ?.takeIf { it.isNotEmpty() }
        }

    /**
     * A filtered copy in a new HashMap; a null map stays null.
     */
    private val persistableCustomAttributes: HashMap<String, String>?
        get() = customAttributes?.filterKeys { it !in nonPersistableKeys }?.let { HashMap(it) }

    override fun hashCode(): Int {
        var result = product.id.hashCode()
        result = 31 * result + variant.id.hashCode()
        result = 31 * result + (rechargeProduct?.hashCode() ?: 0)
        return result
    }

    /**
     * Each nullable part is preceded by a 1 or 0 presence flag, and the map also by its size, so
     * Creator can read back the same sequence.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeSerializable(product)
        parcel.writeSerializable(variant)
        parcel.writeInt(count)
        customAttributes.let { map ->
            if (map != null) {
                parcel.writeInt(1)
                parcel.writeInt(map.size)
                for ((key, value) in map) {
                    parcel.writeString(key)
                    parcel.writeString(value)
                }
            } else {
                parcel.writeInt(0)
            }
        }

        if (rechargeProduct != null) {
            parcel.writeInt(1)
            rechargeProduct?.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
        parcel.writeInt(if (isFreeGift) 1 else 0)
        parcel.writeInt(if (isFavorited) 1 else 0)

    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<CartItem> {
        override fun createFromParcel(parcel: Parcel): CartItem {
            // Kotlin evaluates arguments left to right, which keeps these reads in the order
            // writeToParcel wrote them. Reordering either the arguments or the constructor
            // parameters would misread the parcel.
            return CartItem(
                parcel.readSerializable() as Storefront.Product,
                parcel.readSerializable() as Storefront.ProductVariant,
                parcel.readInt(),
                if (parcel.readInt() != 0) {
                    val size = parcel.readInt()
                    HashMap<String, String>(size).apply {
                        repeat(size) {
                            // Keys and values come from a map typed HashMap<String, String>, so
                            // parcels written by writeToParcel hold no null strings here.
                            put(parcel.readString()!!, parcel.readString()!!)
                        }
                    }
                } else null,
                if (parcel.readInt() != 0) {
                    RechargeProduct.CREATOR.createFromParcel(parcel)
                } else null,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
            )
        }

        override fun newArray(size: Int): Array<CartItem?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<CartItem> = Creator()
    }
}
