/*
 * Whether a purchase is a one-time buy or a subscription.
 */
package co.belvirex.app.utils.enums

enum class PurchaseType {
    ONE_TIME,
    SUBSCRIPTION
}
