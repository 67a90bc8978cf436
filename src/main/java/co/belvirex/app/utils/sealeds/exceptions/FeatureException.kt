/*
 * Errors of search, review posting and notification loading. The last two have default messages,
 * which a caller may replace.
 */
package co.belvirex.app.utils.sealeds.exceptions

sealed class FeatureException(override val message: String) : Exception() {
    class SearchFailedException(message: String) : FeatureException(message)
    class PostReviewException(message: String = "Failed to post the review") : FeatureException(message)
    class LoadNotificationException(message: String = "Failed to load notifications") : FeatureException(message)
}
