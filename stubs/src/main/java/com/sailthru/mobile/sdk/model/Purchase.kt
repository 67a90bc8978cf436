// Stand-in for the Sailthru Mobile SDK's Purchase model (com.sailthru.mobile.sdk.model), which no
// package registry serves.
package com.sailthru.mobile.sdk.model

/**
 * A purchase or abandoned cart; price is in cents.
 */
class Purchase(val items: List<PurchaseItem>) {
    class PurchaseItem(val quantity: Int, val title: String, val price: Int, val id: String, val url: String)
}
