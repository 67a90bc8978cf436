package co.belvirex.app.models.sailthru

import com.google.gson.annotations.SerializedName

/** Sailthru "user" API payload: the user found by email, with the viewed collection as vars. */
data class CollectionViewUserData(
    @SerializedName("id") val email: String,
    val vars: CollectionViewUserVars,
) {
    @SerializedName("key")
    val key: String = "email"
}

data class CollectionViewUserVars(
    @SerializedName("last_collection_title") val collectionTitle: String,
    @SerializedName("last_collection_id") val collectionId: String,
)

@Suppress("ConstructorParameterNaming")
data class SubscribeToBisSailthruRequest(
    val customer_id: String,
    val email: String,
    val isSubscribed: Boolean,
    val phone: String,
    val variantId: String,
    val list: String,
)
