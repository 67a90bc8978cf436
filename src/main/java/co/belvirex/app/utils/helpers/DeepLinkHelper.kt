/*
 * Parses an incoming Intent's data Uri once, at construction, into public fields that callers read
 * afterwards. The init block sends the Uri to exactly one of three handlers: links that match the
 * Sailthru predicate go to the Sailthru singleton, links that contain the AppsFlyer marker go to
 * handleAppsFlyerDeepLink, and all others go to handleUri. The two local handlers set the product
 * and collection flags. validateUrl records the link as url only when URLUtil accepts it.
 */
package co.belvirex.app.utils.helpers

import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import co.belvirex.app.utils.extensions.orFalse
import co.belvirex.app.utils.sailthru.Sailthru
import co.belvirex.utilities.LogInterface
import co.belvirex.utilities.Logger
import co.belvirex.utilities.Logger.TAG

class DeepLinkHelper(intent: Intent, private val logger: LogInterface = Logger) {
    companion object {
        private const val APPSFLYER_DEEPLINK = "af_deeplink"
        private const val APPSFLYER_DEEPLINK_VALUE = "deep_link_value"
        private const val APPSFLYER_PRODUCTS = "products"
        private const val APPSFLYER_COLLECTIONS = "collections"
    }

    var productId: String? = null
    var collectionId: String? = null
    var productHandle: String? = null
    var collectionHandle: String? = null
    var productVariant: String? = null
    var isProduct = false
    var isCollection = false
    var isValidUrl = false
    var url: String? = null

    init {
        // An Intent without data leaves every field at its default of null or false.
        intent.data?.let {
            // Sailthru is tested first, so a Sailthru link that also contains the AppsFlyer marker
            // goes to Sailthru, and that path sets none of this class's fields.
            if (isSailthruLinkIntent(intent)) {
                Sailthru.getInstance()?.handleSailthruLink(it)
            } else if (isAppsFlyerIntent(intent)) {
                handleAppsFlyerDeepLink(it)
            } else {
                handleUri(it)
            }
        }
    }

    private fun handleUri(uri: Uri?) {
        val data = uri ?: return

        // The leading slash makes index 0 empty. For example, /collections/summer/products/tee
        // gives ["", "collections", "summer", "products", "tee"], so collectionHandle is summer,
        // productHandle is tee, and both flags are true. For /products/tee, both handles are tee.
        val path = data.path?.split("/")
        productHandle = path?.lastOrNull()
        productVariant = data.getQueryParameter("variant")

        // case /collections/:collection-name
        isCollection = path?.getOrNull(1)?.equals("collections").orFalse()
        collectionHandle = path?.getOrNull(2)

        // case '/collections/:collection-name/products/:product-name'
        isProduct = path?.getOrNull(1)?.equals("products").orFalse() ||
                path?.getOrNull(3)?.equals("products").orFalse()

        validateUrl(data.toString())
    }

    private fun handleAppsFlyerDeepLink(uri: Uri?) {
        uri?.let {
            val scheme = "${it.scheme}/${it.authority}"
            val parameterNames = it.queryParameterNames

            logger.logDebug(TAG, "AppsFlyer Vanilla DeepLink UriScheme: $scheme")
            logger.logDebug(TAG, "AppsFlyer Vanilla DeepLink available query parameters: $parameterNames")

            val deepLinkValue = it.getQueryParameter(APPSFLYER_DEEPLINK_VALUE)
            // The first and last path segments choose the case. For example, products/123 sets
            // isProduct and passes 123 to RawIdHelper. When the parameter is absent, both flags
            // stay false and the else branch runs.
            deepLinkValue?.split("/").let {
                isProduct = APPSFLYER_PRODUCTS == it?.first()
                isCollection = APPSFLYER_COLLECTIONS == it?.first()
                when {
                    isProduct -> productId = RawIdHelper.toProductId(it?.lastOrNull() ?: "")
                    isCollection -> collectionId = RawIdHelper.toCollectionId(it?.lastOrNull() ?: "")
                    else -> validateUrl(deepLinkValue ?: "")
                }
            }
        }
    }

    private fun validateUrl(url: String) {
        if (URLUtil.isValidUrl(url)) {
            this.isValidUrl = true
            this.url = url
        }
    }

    private fun isSailthruLinkIntent(intent: Intent) =
        intent.action == Intent.ACTION_VIEW && intent.scheme != null &&
                intent.scheme == "https" && !intent.data?.host.isNullOrBlank() &&
                intent.data?.host == "mail.brand.example"

    /**
     * The marker may appear anywhere in the full Uri string, whether in the path or the query.
     */
    private fun isAppsFlyerIntent(intent: Intent) =
        intent.action == Intent.ACTION_VIEW && intent.data?.toString()?.contains(APPSFLYER_DEEPLINK).orFalse()
}
