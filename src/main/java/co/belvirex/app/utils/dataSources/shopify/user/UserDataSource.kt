/*
 * Runs Shopify customer-account mutations and queries through ShopifyHelper: password recovery,
 * sign-up, login, and reads of the customer and their orders. Mutation payloads are checked for
 * customerUserErrors, which userErrors joins into one UserException. Reads go through
 * customerCall, which sends the access token and maps a null customer to a session error.
 * authenticateUser chains the token mutation with a customer read.
 */
package co.belvirex.app.utils.dataSources.shopify.user

import co.belvirex.app.models.user.UserToken
import co.belvirex.app.utils.dataSources.shopify.helper.ShopifyHelper
import co.belvirex.app.utils.dataSources.shopify.helper.edges
import co.belvirex.app.utils.dataSources.shopify.helper.imageFields
import co.belvirex.app.utils.pokos.UserException
import co.belvirex.app.utils.sealeds.exceptions.AuthenticationException
import com.shopify.buy3.Storefront
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * Shopify customer accounts. Customer user errors (taken email, wrong password...) fail with a
 * [UserException] carrying the shop's messages; an unknown or expired token with
 * [AuthenticationException.UserSessionException].
 */
object UserDataSource {

    /**
     * Caps both the number of orders and the line items read per order.
     */
    private const val ORDERS_LIMIT = 100

    /**
     * failure receives plain text rather than an exception: either the shop's messages joined by
     * newlines, or the GraphError's message.
     */
    fun resetPassword(email: String, success: () -> Unit, failure: (String) -> Unit) {
        val mutation = Storefront.mutation {
            field("customerRecover", "email" to email) { customerUserErrors() }
        }
        ShopifyHelper.mutationCall(mutation, {
            val errors = it.customerRecover?.customerUserErrors.orEmpty()
            // A null customerRecover payload gives an empty list and so counts as success.
            if (errors.isEmpty()) success() else failure(errors.joinToString("\n") { error -> error.message })
        }, { failure(it.message ?: it.toString()) })
    }

    fun createCustomer(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
        success: (Storefront.Customer) -> Unit,
        failure: (Exception) -> Unit
    ) {
        // The map is sent as the customerCreate input object, with the four values as given.
        val input = mapOf("firstName" to firstName, "lastName" to lastName, "email" to email, "password" to password)
        val mutation = Storefront.mutation {
            field("customerCreate", "input" to input) {
                field("customer") { customerFields() }
                customerUserErrors()
            }
        }
        ShopifyHelper.mutationCall(mutation, {
            val payload = it.customerCreate
            val customer = payload?.customer
            // Without a customer the payload's user errors explain the refusal; when there are
            // none, userErrors falls back to its generic text.
            if (customer != null) success(customer) else failure(userErrors(payload))
        }, failure)
    }

    /**
     * Creates an access token, then reads the customer with it; a customer that cannot be read
     * comes back as null with the token.
     */
    fun authenticateUser(
        email: String,
        password: String,
        success: (token: UserToken?, customer: Storefront.Customer?) -> Unit,
        failure: (Exception) -> Unit
    ) {
        val mutation = Storefront.mutation {
            field("customerAccessTokenCreate", "input" to mapOf("email" to email, "password" to password)) {
                field("customerAccessToken") { fields("accessToken", "expiresAt") }
                customerUserErrors()
            }
        }
        ShopifyHelper.mutationCall(mutation, {
            val payload = it.customerAccessTokenCreate
            val accessToken = payload?.customerAccessToken
            if (accessToken == null) {
                failure(userErrors(payload))
            } else {
                // expiresAt is parsed to epoch milliseconds; an unparsable value leaves the
                // token's expiry null.
                val token = UserToken(accessToken.accessToken, parseDateTime(accessToken.expiresAt))
                // Login counts as successful once a token exists, so a failed customer read still
                // calls success, with a null customer.
                fetchCustomer(accessToken.accessToken, { customer -> success(token, customer) }, { success(token, null) })
            }
        }, failure)
    }

    fun fetchCustomer(token: String, success: (Storefront.Customer) -> Unit, failure: (Exception) -> Unit) {
        customerCall(token, { customerFields() }, success, failure)
    }

    /**
     * The customer's orders, newest first.
     */
    fun fetchOrders(token: String, success: (List<Storefront.Order>?) -> Unit, failure: (Exception) -> Unit) {
        customerCall(token, {
            field("id")
            // The private enum supplies the PROCESSED_AT sort key, and reverse true turns
            // processing-time order into newest first.
            field("orders", "first" to ORDERS_LIMIT, "sortKey" to OrderSortKeys.PROCESSED_AT, "reverse" to true) {
                edges {
                    fields("id", "name", "orderNumber", "processedAt", "email", "statusUrl", "subtotalPrice", "totalPrice")
                    field("lineItems", "first" to ORDERS_LIMIT) {
                        edges {
                            fields("title", "quantity")
                            field("variant") {
                                fields("id", "title", "price")
                                field("image") { imageFields() }
                            }
                        }
                    }
                }
            }
        }, { customer -> success(customer.orders.edges.map { it.node }) }, failure)
    }

    private enum class OrderSortKeys { PROCESSED_AT }

    private fun customerCall(
        token: String,
        fields: Storefront.Selection.() -> Unit,
        success: (Storefront.Customer) -> Unit,
        failure: (Exception) -> Unit
    ) {
        // The token is sent as the customerAccessToken argument, and fields decides what is read
        // of the customer.
        val query = Storefront.query { field("customer", "customerAccessToken" to token, sub = fields) }
        ShopifyHelper.observableCall(query, {
            val customer = it.customer
            // A null customer, whatever the cause, becomes UserSessionException; GraphErrors pass
            // to failure unchanged.
            if (customer != null) success(customer) else failure(AuthenticationException.UserSessionException())
        }, failure)
    }

    private fun Storefront.Selection.customerFields() = fields("id", "email", "firstName", "lastName", "displayName", "phone")

    private fun Storefront.Selection.customerUserErrors() = field("customerUserErrors") { fields("code", "field", "message") }

    private fun userErrors(payload: Storefront.CustomerPayload?): UserException {
        val messages = payload?.customerUserErrors.orEmpty().map { it.message }
        // Messages are joined with newlines, and an empty or missing list yields the fallback
        // text, so the exception message is never empty.
        return UserException(messages.joinToString("\n").ifEmpty { "The request was not accepted" })
    }

    /**
     * ISO-8601 date-time ("2024-05-01T10:00:00Z", "...+02:00") to epoch milliseconds.
     */
    private fun parseDateTime(value: String): Long? = try {
        // Reduces the value to what the Z pattern accepts. "10:00:00.123+02:00" loses its fraction
        // and then its offset colon, becoming "10:00:00+0200", and a trailing Z becomes +0000.
        val normalized = value.replace(Regex("\\.\\d+"), "").replace(Regex("Z$"), "+0000")
            .replace(Regex("([+-]\\d\\d):(\\d\\d)$"), "$1$2")
        // Locale.US keeps the pattern's digits and fields independent of the device locale.
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(normalized)?.time
    } catch (e: ParseException) {
        null
    }
}
