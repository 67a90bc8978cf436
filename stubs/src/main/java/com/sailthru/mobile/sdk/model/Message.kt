// Stand-in for the Sailthru Mobile SDK's Message model (com.sailthru.mobile.sdk.model), which no
// package registry serves.
package com.sailthru.mobile.sdk.model

import java.util.Date

/**
 * A message-stream message. customAttributes carry the app's payload (for example product_id).
 */
class Message(
    val messageID: String,
    val title: String?,
    val text: String?,
    val url: String? = null,
    val imageURL: String? = null,
    val createdAt: Date? = null,
    val customAttributes: Map<String, String> = emptyMap(),
    var isRead: Boolean = false
)
