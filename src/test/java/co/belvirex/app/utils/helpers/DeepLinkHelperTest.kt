/*
 * Robolectric test that builds DeepLinkHelper from ACTION_VIEW intents and
 * NotificationPayloadHelper from intent extras, then checks which links count as product or
 * collection links and which fields are read from them.
 */
package co.belvirex.app.utils.helpers

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DeepLinkHelperTest {
    private fun link(url: String) = DeepLinkHelper(Intent(Intent.ACTION_VIEW, Uri.parse(url)))

    @Test
    fun readsStoreAppsFlyerAndSailthruLinksAndNotificationExtras() {
        // The product handle comes after products/, the collection handle after collections/, and
        // the variant from the query parameter.
        val product = link("https://shop.example/collections/shirts/products/tee?variant=2001")
        assertTrue(product.isProduct && product.isValidUrl)
        assertEquals(listOf("tee", "shirts", "2001"), listOf(product.productHandle, product.collectionHandle, product.productVariant))

        val collection = link("https://shop.example/collections/shirts")
        assertTrue(collection.isCollection && !collection.isProduct)

        // With af_deeplink set, deep_link_value "products/123" marks a product, and the bare
        // number is expanded into a Shopify global id.
        val appsFlyer = link("https://shop.example/open?af_deeplink=true&deep_link_value=products/123")
        assertTrue(appsFlyer.isProduct)
        assertEquals("gid://shopify/Product/123", appsFlyer.productId)
        // Without deep_link_value the link is neither a product nor a collection.
        assertFalse(link("https://shop.example/open?af_deeplink=true").run { isProduct || isCollection })

        val sailthru = link("https://mail.brand.example/click/abc")
        // A /click/ path on another host is neither a product nor a collection, and it is not a
        // valid URL either.
        assertFalse(sailthru.isProduct || sailthru.isCollection || sailthru.isValidUrl)

        // Extras are strings: showCart "true" is read as a boolean.
        val payload = NotificationPayloadHelper(Intent().putExtra("variant_id", "2002").putExtra("showCart", "true").extras!!)
        assertEquals("2002", payload.variantId)
        assertTrue(payload.showCart)
    }
}
