// Stand-in for Shopify's Mobile Buy SDK (com.shopify.buy3): Storefront response types and query builders.
package com.shopify.buy3

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import com.shopify.graphql.support.ID
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable
import java.math.BigDecimal

/**
 * Response types read their fields lazily from the response JSON, by the GraphQL field name (or
 * alias). Nullability: scalars the schema makes non-null throw when the query did not select
 * them; lists and connections that were not selected read as empty. Node lookups (`node`, `nodes`)
 * need `__typename`, which [Selection.on] selects. Money scalars read as BigDecimal,
 * `MoneyV2.currencyCode` as a String. Queries: `Storefront.query { field("shop") { ... } }`,
 * `Storefront.mutation { ... }`; see [Selection].
 */
object Storefront {

    /**
     * Queries are built here from untyped field names and arguments; the Shopify SDK builds them
     * through generated, typed methods for each schema field, so a misspelled field here only
     * fails at the server.
     */
    fun query(build: Selection.() -> Unit) = QueryRootQuery(Selection().apply(build))

    fun mutation(build: Selection.() -> Unit) = MutationQuery(Selection().apply(build))

    class QueryRootQuery internal constructor(private val selection: Selection) {
        override fun toString() = "query $selection"
    }

    class MutationQuery internal constructor(private val selection: Selection) {
        override fun toString() = "mutation $selection"
    }

    /** A value the query builder writes as a GraphQL input object. */
    interface InputValue {
        fun toInput(): Map<String, Any?>
    }

    /** Marks a GraphQL node; `id` is its global id. */
    interface Node : Serializable {
        val id: ID
    }

    abstract class Response(json: JsonObject) : Serializable {
        @Transient
        var json: JsonObject = json
            private set

        protected fun el(key: String): JsonElement? = json.get(key)?.takeUnless { it.isJsonNull }
        protected fun str(key: String): String? = el(key)?.asString
        protected fun req(key: String): String = str(key) ?: missing(key)
        protected fun bool(key: String): Boolean = el(key)?.asBoolean ?: missing(key)
        protected fun int(key: String): Int? = el(key)?.asInt
        protected fun money(key: String): BigDecimal? = str(key)?.let(::BigDecimal)
        protected fun objOf(key: String): JsonObject? = el(key)?.asJsonObject
        protected fun <T : Any> conn(key: String, type: String) = Connection<T>(objOf(key) ?: JsonObject(), type)
        protected fun <T> list(key: String, make: (JsonElement) -> T): List<T> =
            el(key)?.asJsonArray?.map(make) ?: emptyList()
        protected fun missing(key: String): Nothing =
            throw IllegalStateException("${javaClass.simpleName}.$key was not selected in the query")

        override fun equals(other: Any?) = other is Response && other.javaClass == javaClass && other.json == json
        override fun hashCode() = json.hashCode()
        override fun toString() = "${javaClass.simpleName}$json"

        private fun writeObject(out: ObjectOutputStream) {
            out.defaultWriteObject()
            out.writeObject(json.toString())
        }

        private fun readObject(input: ObjectInputStream) {
            input.defaultReadObject()
            json = JsonParser.parseString(input.readObject() as String).asJsonObject
        }
    }

    /** Builds the response object of a GraphQL type name. */
    fun create(typeName: String, json: JsonObject): Any = when (typeName) {
        "Product" -> Product(json)
        "ProductVariant" -> ProductVariant(json)
        "Collection" -> Collection(json)
        "Image" -> Image(json)
        "Metafield" -> Metafield(json)
        "ProductVariantPricePair" -> ProductVariantPricePair(json)
        "Order" -> Order(json)
        "OrderLineItem" -> OrderLineItem(json)
        "Checkout" -> Checkout(json)
        "CheckoutLineItem" -> CheckoutLineItem(json)
        else -> throw IllegalArgumentException("Unsupported GraphQL type $typeName")
    }

    /**
     * A node without __typename reads as null, and a type name that create does not list throws
     * IllegalArgumentException; the Shopify SDK's generated code builds an unknown-node object for
     * types it does not know.
     */
    private fun nodeOf(element: JsonElement?): Node? {
        val json = element?.takeUnless { it.isJsonNull }?.asJsonObject ?: return null
        val type = json.get("__typename")?.asString ?: return null
        return create(type, json) as? Node
    }

    class Connection<T : Any>(json: JsonObject, private val nodeType: String) : Response(json) {
        val edges: List<Edge<T>> get() = list("edges") { Edge<T>(it.asJsonObject, nodeType) }
        val pageInfo: PageInfo get() = PageInfo(objOf("pageInfo") ?: missing("pageInfo"))
    }

    class Edge<T : Any>(json: JsonObject, private val nodeType: String) : Response(json) {
        val cursor: String get() = req("cursor")

        @Suppress("UNCHECKED_CAST")
        val node: T get() = create(nodeType, objOf("node") ?: missing("node")) as T
    }

    class PageInfo(json: JsonObject) : Response(json) {
        val hasNextPage: Boolean get() = bool("hasNextPage")
        val hasPreviousPage: Boolean get() = bool("hasPreviousPage")
    }

    class QueryRoot(json: JsonObject) : Response(json) {
        val shop: Shop? get() = objOf("shop")?.let(::Shop)
        val node: Node? get() = nodeOf(el("node"))
        val nodes: List<Node?> get() = list("nodes") { nodeOf(it) }
        val customer: Customer? get() = objOf("customer")?.let(::Customer)
    }

    class Mutation(json: JsonObject) : Response(json) {
        /**
         * All three customer mutations share one payload class here; the Shopify SDK has a
         * separate payload type for each mutation, such as CustomerCreatePayload.
         */
        val customerCreate: CustomerPayload? get() = objOf("customerCreate")?.let(::CustomerPayload)
        val customerAccessTokenCreate: CustomerPayload? get() = objOf("customerAccessTokenCreate")?.let(::CustomerPayload)
        val customerRecover: CustomerPayload? get() = objOf("customerRecover")?.let(::CustomerPayload)
        /**
         * Every checkout mutation shares one payload class here, where the Shopify SDK has one
         * payload type per mutation, such as CheckoutCreatePayload.
         */
        val checkoutCreate: CheckoutPayload? get() = objOf("checkoutCreate")?.let(::CheckoutPayload)
        val checkoutLineItemsReplace: CheckoutPayload? get() = objOf("checkoutLineItemsReplace")?.let(::CheckoutPayload)
        val checkoutEmailUpdateV2: CheckoutPayload? get() = objOf("checkoutEmailUpdateV2")?.let(::CheckoutPayload)
        val checkoutShippingAddressUpdateV2: CheckoutPayload?
            get() = objOf("checkoutShippingAddressUpdateV2")?.let(::CheckoutPayload)
        val checkoutShippingLineUpdate: CheckoutPayload? get() = objOf("checkoutShippingLineUpdate")?.let(::CheckoutPayload)
    }

    class Shop(json: JsonObject) : Response(json) {
        val name: String get() = req("name")
        val collections: Connection<Collection>? get() = objOf("collections")?.let { Connection(it, "Collection") }
    }

    class Product(json: JsonObject) : Response(json), Node {
        override val id: ID get() = ID(req("id"))
        val title: String get() = req("title")
        val handle: String get() = req("handle")
        val description: String? get() = str("description")
        val descriptionHtml: String? get() = str("descriptionHtml")
        val availableForSale: Boolean get() = bool("availableForSale")
        val onlineStoreUrl: String? get() = str("onlineStoreUrl")
        val vendor: String? get() = str("vendor")
        val productType: String? get() = str("productType")
        val tags: List<String> get() = list("tags") { it.asString }
        val options: List<ProductOption> get() = list("options") { ProductOption(it.asJsonObject) }
        val variants: Connection<ProductVariant> get() = conn("variants", "ProductVariant")
        val images: Connection<Image> get() = conn("images", "Image")
        val collections: Connection<Collection> get() = conn("collections", "Collection")
        val metafield: Metafield? get() = objOf("metafield")?.let(::Metafield)
        val metafields: Connection<Metafield> get() = conn("metafields", "Metafield")

        /** A metafield selected under [alias] (`alias: metafield(namespace:, key:)`). */
        fun metafield(alias: String): Metafield? = objOf(alias)?.let(::Metafield)

        fun setOptions(options: List<ProductOption>): Product = apply {
            json.add("options", JsonArray().apply { options.forEach { add(it.json) } })
        }

        fun setTags(tags: List<String>): Product = apply {
            json.add("tags", JsonArray().apply { tags.forEach { add(it) } })
        }
    }

    class ProductOption(json: JsonObject = JsonObject()) : Response(json) {
        var name: String
            get() = req("name")
            set(value) = json.addProperty("name", value)
        var values: List<String>
            get() = list("values") { it.asString }
            set(value) = json.add("values", JsonArray().apply { value.forEach { add(it) } })
    }

    class SelectedOption(json: JsonObject) : Response(json) {
        val name: String get() = req("name")
        val value: String get() = req("value")
    }

    class ProductVariant(json: JsonObject) : Response(json), Node {
        override val id: ID get() = ID(req("id"))
        val title: String get() = req("title")
        val availableForSale: Boolean get() = bool("availableForSale")
        val price: BigDecimal get() = money("price") ?: missing("price")
        val compareAtPrice: BigDecimal? get() = money("compareAtPrice")
        val selectedOptions: List<SelectedOption> get() = list("selectedOptions") { SelectedOption(it.asJsonObject) }
        val image: Image? get() = objOf("image")?.let(::Image)
        val product: Product? get() = objOf("product")?.let(::Product)
        val presentmentPrices: Connection<ProductVariantPricePair>
            get() = conn("presentmentPrices", "ProductVariantPricePair")
    }

    class ProductVariantPricePair(json: JsonObject) : Response(json) {
        val price: MoneyV2 get() = MoneyV2(objOf("price") ?: missing("price"))
        val compareAtPrice: MoneyV2? get() = objOf("compareAtPrice")?.let(::MoneyV2)
    }

    class MoneyV2(json: JsonObject) : Response(json) {
        val amount: BigDecimal get() = money("amount") ?: missing("amount")
        val currencyCode: String get() = req("currencyCode")
    }

    class Image(json: JsonObject) : Response(json) {
        val id: ID? get() = str("id")?.let(::ID)
        val altText: String? get() = str("altText")
        val originalSrc: String get() = req("originalSrc")
        val transformedSrc: String get() = req("transformedSrc")
    }

    class Metafield(json: JsonObject) : Response(json), Node {
        override val id: ID get() = ID(req("id"))
        val namespace: String get() = req("namespace")
        val key: String get() = req("key")
        val value: String get() = req("value")
        val type: String? get() = str("type")
    }

    class Collection(json: JsonObject) : Response(json), Node {
        override val id: ID get() = ID(req("id"))
        val title: String get() = req("title")
        val handle: String get() = req("handle")
        val description: String? get() = str("description")
        val image: Image? get() = objOf("image")?.let(::Image)
        val products: Connection<Product> get() = conn("products", "Product")
    }

    class Customer(json: JsonObject) : Response(json), Node {
        override val id: ID get() = ID(req("id"))
        val email: String? get() = str("email")
        val firstName: String? get() = str("firstName")
        val lastName: String? get() = str("lastName")
        val displayName: String? get() = str("displayName")
        val phone: String? get() = str("phone")
        val orders: Connection<Order> get() = conn("orders", "Order")
    }

    class Order(json: JsonObject) : Response(json), Node {
        override val id: ID get() = ID(req("id"))
        val name: String get() = req("name")
        val orderNumber: Int get() = int("orderNumber") ?: missing("orderNumber")
        val processedAt: String get() = req("processedAt")
        val email: String? get() = str("email")
        val statusUrl: String? get() = str("statusUrl")
        val subtotalPrice: BigDecimal? get() = money("subtotalPrice")
        val totalPrice: BigDecimal get() = money("totalPrice") ?: missing("totalPrice")
        val lineItems: Connection<OrderLineItem> get() = conn("lineItems", "OrderLineItem")
    }

    class OrderLineItem(json: JsonObject) : Response(json) {
        val title: String get() = req("title")
        val quantity: Int get() = int("quantity") ?: missing("quantity")
        val variant: ProductVariant? get() = objOf("variant")?.let(::ProductVariant)
    }

    class CustomerAccessToken(json: JsonObject) : Response(json) {
        val accessToken: String get() = req("accessToken")
        val expiresAt: String get() = req("expiresAt")
    }

    /** CustomerUserError and CheckoutUserError. */
    class UserError(json: JsonObject) : Response(json) {
        val code: String? get() = str("code")
        val field: List<String> get() = list("field") { it.asString }
        val message: String get() = req("message")
    }

    /** Payload of customerCreate, customerAccessTokenCreate and customerRecover. */
    class CustomerPayload(json: JsonObject) : Response(json) {
        val customer: Customer? get() = objOf("customer")?.let(::Customer)
        val customerAccessToken: CustomerAccessToken? get() = objOf("customerAccessToken")?.let(::CustomerAccessToken)
        val customerUserErrors: List<UserError> get() = list("customerUserErrors") { UserError(it.asJsonObject) }
    }

    /** Payload of the checkout mutations: `checkoutUserErrors` or (checkoutLineItemsReplace) `userErrors`. */
    class CheckoutPayload(json: JsonObject) : Response(json) {
        val checkout: Checkout? get() = objOf("checkout")?.let(::Checkout)
        /**
         * checkoutUserErrors and userErrors are concatenated into one list here; the Shopify
         * payload types expose them as separate fields.
         */
        val checkoutUserErrors: List<UserError>
            get() = list("checkoutUserErrors") { UserError(it.asJsonObject) } + list("userErrors") { UserError(it.asJsonObject) }
    }

    class Checkout(json: JsonObject) : Response(json), Node {
        override val id: ID get() = ID(req("id"))
        val email: String? get() = str("email")
        val webUrl: String get() = req("webUrl")
        val ready: Boolean get() = bool("ready")
        val subtotalPrice: BigDecimal? get() = money("subtotalPrice")
        val totalPrice: BigDecimal? get() = money("totalPrice")
        val lineItems: Connection<CheckoutLineItem> get() = conn("lineItems", "CheckoutLineItem")
        val shippingAddress: MailingAddress? get() = objOf("shippingAddress")?.let(::MailingAddress)
        val shippingLine: ShippingRate? get() = objOf("shippingLine")?.let(::ShippingRate)
        val availableShippingRates: AvailableShippingRates?
            get() = objOf("availableShippingRates")?.let(::AvailableShippingRates)
    }

    class CheckoutLineItem(json: JsonObject) : Response(json), Node {
        override val id: ID get() = ID(req("id"))
        val title: String get() = req("title")
        val quantity: Int get() = int("quantity") ?: missing("quantity")
        val variant: ProductVariant? get() = objOf("variant")?.let(::ProductVariant)
        val customAttributes: List<Attribute> get() = list("customAttributes") { Attribute(it.asJsonObject) }
    }

    class Attribute(json: JsonObject) : Response(json) {
        val key: String get() = req("key")
        val value: String? get() = str("value")
    }

    class MailingAddress(json: JsonObject) : Response(json) {
        val firstName: String? get() = str("firstName")
        val lastName: String? get() = str("lastName")
        val company: String? get() = str("company")
        val address1: String? get() = str("address1")
        val address2: String? get() = str("address2")
        val city: String? get() = str("city")
        val province: String? get() = str("province")
        val country: String? get() = str("country")
        val zip: String? get() = str("zip")
        val phone: String? get() = str("phone")
    }

    class ShippingRate(json: JsonObject) : Response(json) {
        val handle: String get() = req("handle")
        val title: String get() = req("title")
        val price: BigDecimal get() = money("price") ?: missing("price")
    }

    class AvailableShippingRates(json: JsonObject) : Response(json) {
        val ready: Boolean get() = bool("ready")
        val shippingRates: List<ShippingRate>? get() = el("shippingRates")?.asJsonArray?.map { ShippingRate(it.asJsonObject) }
    }

    data class AttributeInput(val key: String, val value: String) : InputValue, Serializable {
        override fun toInput() = mapOf("key" to key, "value" to value)
    }

    enum class ProductCollectionSortKeys { TITLE, PRICE, BEST_SELLING, CREATED, ID, MANUAL, COLLECTION_DEFAULT, RELEVANCE }

    /**
     * Generic selection-set builder: `field(name, "arg" to value, alias = "x") { sub-selection }`,
     * `fields("a", "b")` for scalars, `on("Type") { ... }` for an inline fragment (also selects
     * `__typename`). Argument values: String and ID quoted, numbers and booleans as literals, enums
     * by name, lists, maps and [InputValue]s as input objects (null map entries left out).
     */
    class Selection internal constructor() {
        private val parts = mutableListOf<String>()

        fun field(name: String, vararg args: Pair<String, Any?>, alias: String? = null, sub: (Selection.() -> Unit)? = null): Selection {
            val arguments = if (args.isEmpty()) "" else args.joinToString(", ", "(", ")") { "${it.first}: ${literal(it.second)}" }
            val selection = sub?.let { " " + Selection().apply(it) } ?: ""
            parts += (alias?.let { "$it: " } ?: "") + name + arguments + selection
            return this
        }

        fun fields(vararg names: String): Selection = apply { names.forEach { field(it) } }

        fun on(typeName: String, sub: Selection.() -> Unit): Selection {
            if ("__typename" !in parts) parts += "__typename"
            parts += "... on $typeName " + Selection().apply(sub)
            return this
        }

        override fun toString() = parts.joinToString(" ", "{ ", " }")

        private fun literal(value: Any?): String = when (value) {
            null -> "null"
            is String -> JsonPrimitive(value).toString()
            is ID -> JsonPrimitive(value.toString()).toString()
            is Number, is Boolean -> value.toString()
            is Enum<*> -> value.name
            is InputValue -> literal(value.toInput())
            is Map<*, *> -> value.entries.filter { it.value != null }
                .joinToString(", ", "{", "}") { "${it.key}: ${literal(it.value)}" }
            is Iterable<*> -> value.joinToString(", ", "[", "]") { literal(it) }
            is Array<*> -> literal(value.asList())
            else -> throw IllegalArgumentException("Unsupported GraphQL argument $value")
        }
    }
}
