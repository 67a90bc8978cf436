/*
 * Builds Storefront GraphQL queries and mutations for checkouts and maps the answers to the app's
 * Checkout model. Each public call builds its request with the shared selection helpers, then goes
 * through fetch for queries or mutate for mutations. Those turn the Storefront result into a
 * Checkout or a failure. updateCheckout batches up to three mutations into one request.
 * fetchShippingRates repeats fetch on the main looper until the rates are ready.
 */
package co.belvirex.app.utils.dataSources.shopify.checkout

import android.os.Handler
import android.os.Looper
import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.models.checkout.Checkout
import co.belvirex.app.models.checkout.CheckoutAddress
import co.belvirex.app.models.checkout.CheckoutLineItem
import co.belvirex.app.models.checkout.ShippingCheckoutAddress
import co.belvirex.app.models.checkout.ShippingRate
import co.belvirex.app.utils.dataSources.shopify.helper.ShopifyHelper
import co.belvirex.app.utils.dataSources.shopify.helper.edges
import co.belvirex.app.utils.pokos.UserException
import co.belvirex.app.utils.sealeds.exceptions.AsyncException
import com.shopify.buy3.Storefront

/**
 * Checkouts through the Storefront checkout mutations. Checkout user errors fail with a
 * [UserException]; an unknown checkout id with [AsyncException.NullDataException].
 */
object ShopifyCheckoutDataSource : CheckoutDataSourceInterface {

    /**
     * Only the first 250 line items are read; any beyond that are missing from the Checkout.
     */
    private const val LINE_ITEMS_LIMIT = 250
    /**
     * With 5 attempts 1000 ms apart, the waits add at most about 4 s on top of the five requests.
     */
    private const val SHIPPING_RATES_ATTEMPTS = 5
    private const val SHIPPING_RATES_RETRY_DELAY_MS = 1000L

    /**
     * Retries are posted to the main looper, so each retried fetch starts from the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    override fun createCheckout(items: List<CartItem>, success: (Checkout) -> Unit, failure: (Throwable) -> Unit) {
        val mutation = Storefront.mutation {
            field("checkoutCreate", "input" to mapOf("lineItems" to lineItemsInput(items))) { payloadFields() }
        }
        // checkoutCreate is the only payload that mutate reads.
        mutate(mutation, { listOfNotNull(it.checkoutCreate) }, success, failure)
    }

    override fun updateCheckoutItems(id: String, items: List<CartItem>, success: (Checkout) -> Unit, failure: (Throwable) -> Unit) {
        val mutation = Storefront.mutation {
            field("checkoutLineItemsReplace", "checkoutId" to id, "lineItems" to lineItemsInput(items)) {
                field("checkout") { checkoutFields() }
                field("userErrors") { fields("code", "field", "message") }
            }
        }
        mutate(mutation, { listOfNotNull(it.checkoutLineItemsReplace) }, success, failure)
    }

    override fun fetchCheckout(id: String, success: (Checkout) -> Unit, failure: (Throwable) -> Unit) {
        fetch(id, withShippingRates = false, { success(it.toCheckout()) }, failure)
    }

    override fun updateCheckout(
        id: String,
        email: String?,
        address: CheckoutAddress?,
        shippingRate: ShippingRate?,
        success: (Checkout) -> Unit,
        failure: (Throwable) -> Unit
    ) {
        // With nothing to set, a plain fetch still gives the caller a current checkout.
        if (email == null && address == null && shippingRate == null) return fetchCheckout(id, success, failure)
        // One request; the mutations run in this order and the last payload holds the final checkout.
        val mutation = Storefront.mutation {
            email?.let { field("checkoutEmailUpdateV2", "checkoutId" to id, "email" to it) { payloadFields() } }
            address?.let {
                field("checkoutShippingAddressUpdateV2", "checkoutId" to id, "shippingAddress" to it.toInput()) { payloadFields() }
            }
            shippingRate?.let {
                field("checkoutShippingLineUpdate", "checkoutId" to id, "shippingRateHandle" to it.handle) { payloadFields() }
            }
        }
        mutate(mutation, {
            // Listed in the same order as the mutations, so mutate's lastOrNull picks the last one
            // sent. For example, email plus address yields the checkout from the address payload.
            listOfNotNull(it.checkoutEmailUpdateV2, it.checkoutShippingAddressUpdateV2, it.checkoutShippingLineUpdate)
        }, success, failure)
    }

    /**
     * Shopify computes rates in the background: a checkout whose rates are not ready yet is asked
     * for again, up to [SHIPPING_RATES_ATTEMPTS] times.
     */
    override fun fetchShippingRates(id: String, success: (Checkout) -> Unit, failure: (Throwable) -> Unit) {
        fun attempt(remaining: Int) {
            fetch(id, withShippingRates = true, { checkout ->
                if (checkout.availableShippingRates?.ready == true || remaining <= 1) {
                    success(checkout.toCheckout())
                } else {
                    // A failed fetch on any attempt goes straight to failure, with no retry.
                    mainHandler.postDelayed({ attempt(remaining - 1) }, SHIPPING_RATES_RETRY_DELAY_MS)
                }
            }, failure)
        }
        // The first attempt runs at once; only the later ones are delayed.
        attempt(SHIPPING_RATES_ATTEMPTS)
    }

    private fun fetch(
        id: String,
        withShippingRates: Boolean,
        success: (Storefront.Checkout) -> Unit,
        failure: (Throwable) -> Unit
    ) {
        val query = Storefront.query {
            // Looks the id up as a node and reads it only as a Checkout. A missing node or a node
            // of another type both fail with NullDataException.
            field("node", "id" to id) {
                on("Checkout") {
                    checkoutFields()
                    // Rates are requested only here, so a Checkout from fetchCheckout has an empty
                    // shippingRates list.
                    if (withShippingRates) {
                        field("availableShippingRates") {
                            field("ready")
                            field("shippingRates") { fields("handle", "title", "price") }
                        }
                    }
                }
            }
        }
        ShopifyHelper.observableCall(query, {
            val checkout = it.node as? Storefront.Checkout
            if (checkout != null) success(checkout) else failure(AsyncException.NullDataException("No checkout with id $id"))
        }, failure)
    }

    private fun mutate(
        mutation: Storefront.MutationQuery,
        payloads: (Storefront.Mutation) -> List<Storefront.CheckoutPayload>,
        success: (Checkout) -> Unit,
        failure: (Throwable) -> Unit
    ) {
        ShopifyHelper.mutationCall(mutation, { result ->
            val answered = payloads(result)
            // User errors are gathered from every payload; any error fails the call even when a
            // checkout came back, with the messages joined by newlines.
            val errors = answered.flatMap { it.checkoutUserErrors }.map { it.message }
            // The last payload holds the checkout after all the batched mutations have run.
            val checkout = answered.lastOrNull()?.checkout
            when {
                errors.isNotEmpty() -> failure(UserException(errors.joinToString("\n")))
                checkout == null -> failure(AsyncException.NullDataException("The checkout mutation returned no checkout"))
                else -> success(checkout.toCheckout())
            }
        }, failure)
    }

    private fun lineItemsInput(items: List<CartItem>) = items.map {
        // Each cart item becomes one line with its variant, count and custom attributes.
        mapOf("variantId" to it.variant.id, "quantity" to it.count, "customAttributes" to it.getAttributesInput())
    }

    /**
     * Maps the address onto the input keys of the shipping-address mutation.
     */
    private fun CheckoutAddress.toInput() = mapOf(
        "firstName" to firstName, "lastName" to lastName, "company" to company, "address1" to address1,
        "address2" to address2, "city" to city, "province" to province, "country" to country, "zip" to zip,
        "phone" to phone
    )

    /**
     * The payload selection shared by the create and update mutations; mutate reads both checkout
     * and checkoutUserErrors.
     */
    private fun Storefront.Selection.payloadFields() = apply {
        field("checkout") { checkoutFields() }
        field("checkoutUserErrors") { fields("code", "field", "message") }
    }

    /**
     * The same fields are used for queries and mutations, so every path fills the Checkout alike.
     */
    private fun Storefront.Selection.checkoutFields() = apply {
        fields("id", "email", "webUrl", "ready", "subtotalPrice", "totalPrice")
        field("lineItems", "first" to LINE_ITEMS_LIMIT) {
            edges {
                fields("id", "title", "quantity")
                field("variant") { field("id") }
                field("customAttributes") { fields("key", "value") }
            }
        }
        field("shippingAddress") {
            fields("firstName", "lastName", "company", "address1", "address2", "city", "province", "country", "zip", "phone")
        }
        field("shippingLine") { fields("handle", "title", "price") }
    }

    /**
     * shippingRates is empty when availableShippingRates was not requested or is absent. A
     * checkout with no shipping address still gets a ShippingCheckoutAddress, wrapping null.
     */
    private fun Storefront.Checkout.toCheckout() = Checkout(
        id = id.toString(),
        email = email,
        webUrl = webUrl,
        subtotalPrice = subtotalPrice,
        totalPrice = totalPrice,
        lineItems = lineItems.edges.map {
            CheckoutLineItem(it.node.id.toString(), it.node.variant?.id?.toString(), it.node.title, it.node.quantity)
        },
        shippingCheckoutAddress = ShippingCheckoutAddress(shippingAddress?.let {
            CheckoutAddress(
                it.firstName, it.lastName, it.company, it.address1, it.address2, it.city, it.province, it.country,
                it.zip, it.phone
            )
        }),
        shippingRates = availableShippingRates?.shippingRates.orEmpty().map { it.toShippingRate() },
        shippingRate = shippingLine?.toShippingRate()
    )

    /**
     * Fills a ShippingRate from the handle, title and price.
     */
    private fun Storefront.ShippingRate.toShippingRate() = ShippingRate(handle, title, price)
}
