package co.belvirex.app.notifications.model

import com.google.gson.annotations.SerializedName
import com.sailthru.mobile.sdk.model.Message
import com.shopify.buy3.Storefront
import java.util.Date

/**
 * A notification as the backend sends it (read with Gson). The ids name what a click opens; the
 * Storefront objects they stand for are resolved by NotificationsViewModel (transient: not read
 * from the JSON).
 */
class Notification(
    var title: String? = null,
    @SerializedName(value = "text", alternate = ["message", "body"])
    var text: String? = null,
    var date: Date? = null,
    var createdAt: Date? = null,
    var isLive: Boolean? = null,
    @SerializedName(value = "productId", alternate = ["product_id", "product"])
    var productId: String? = null,
    @SerializedName(value = "variantId", alternate = ["variant_id"])
    var variantId: String? = null,
    @SerializedName(value = "collectionId", alternate = ["collection_id", "collection"])
    var collectionId: String? = null,
    @SerializedName(value = "showCartOnClick", alternate = ["showCart", "show_cart"])
    var showCartOnClick: Boolean = false,
) {
    @Transient
    var product: Storefront.Product? = null

    @Transient
    var variant: Storefront.ProductVariant? = null

    @Transient
    var collection: Storefront.Collection? = null

    /** The date shown for the notification: its own date, else when it was created. */
    val displayDate: Date?
        get() = date ?: createdAt

    companion object {
        /** A Sailthru message-stream message as a (live) notification; its custom attributes name what it opens. */
        fun fromSailthruMessage(message: Message): Notification = with(message.customAttributes) {
            Notification(
                title = message.title,
                text = message.text,
                createdAt = message.createdAt,
                isLive = true,
                productId = get("product_id"),
                variantId = get("variant_id"),
                collectionId = get("collection_id"),
                showCartOnClick = get("showCart")?.toBoolean() == true,
            )
        }
    }
}
