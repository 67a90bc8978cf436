package co.belvirex.app.models.user

/**
 * A Shopify customer access token; [expiresAt] is in epoch milliseconds.
 */
data class UserToken(val token: String?, val expiresAt: Long?)

/**
 * True without a token, or once the token's expiry has passed.
 */
val UserToken?.isExpired: Boolean
    get() = this == null || token.isNullOrBlank() || (expiresAt != null && expiresAt <= System.currentTimeMillis())
