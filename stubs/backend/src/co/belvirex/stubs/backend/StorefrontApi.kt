// Stand-in backend for the tests and the start example: Shopify's Storefront GraphQL API over the
// shop of shop.json, executed by graphql-java with storefront.graphqls. Keeps the customers,
// access tokens and checkouts the mutations create; every answer is computed from them.
package co.belvirex.stubs.backend

import graphql.GraphQL
import graphql.GraphQLContext
import graphql.execution.CoercedVariables
import graphql.language.StringValue
import graphql.language.Value
import graphql.schema.Coercing
import graphql.schema.DataFetcher
import graphql.schema.DataFetchingEnvironment
import graphql.schema.GraphQLScalarType
import graphql.schema.idl.FieldWiringEnvironment
import graphql.schema.idl.InterfaceWiringEnvironment
import graphql.schema.idl.RuntimeWiring
import graphql.schema.idl.ScalarInfo
import graphql.schema.idl.ScalarWiringEnvironment
import graphql.schema.idl.SchemaGenerator
import graphql.schema.idl.SchemaParser
import graphql.schema.idl.TypeUtil
import graphql.schema.idl.WiringFactory
import java.math.BigDecimal
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID

internal class StorefrontApi(private val data: Obj) {
    private val currency = data.obj("shop")["currencyCode"].toString()
    private val nodes = HashMap<String, Obj>()
    val products: List<Obj> = data.objs("products").map(::buildProduct)
    val collections: List<Obj> = data.objs("collections").map(::buildCollection)
    private val customers = data.objs("customers").map(::buildCustomer).toMutableList()
    private val tokens = HashMap<String, Pair<Obj, Long>>()
    private val checkouts = HashMap<String, Obj>()
    val recoveryEmails = mutableListOf<String>()
    var tokenLifetimeMillis = 30L * 24 * 3600 * 1000

    init {
        products.forEach { p -> p["collections"] = collections.filter { p in it.objs("products") } }
    }

    private val graphQL: GraphQL by lazy {
        val wiring = RuntimeWiring.newRuntimeWiring().wiringFactory(Wiring())
            .type("QueryRoot") { t ->
                t.dataFetcher("shop") { mapOf("name" to data.obj("shop")["name"], "collections" to collections) }
                    .dataFetcher("node") { node(it.arg("id")) }
                    .dataFetcher("nodes") { it.arg<List<String>>("ids").map(::node) }
                    .dataFetcher("productByHandle") { e -> products.find { it["handle"] == e.getArgument("handle") } }
                    .dataFetcher("collectionByHandle") { e -> collections.find { it["handle"] == e.getArgument("handle") } }
                    .dataFetcher("customer") { e -> tokens[e.getArgument("customerAccessToken")]?.takeIf { it.second > now() }?.first }
            }
            .type("Mutation") { t -> mutations.entries.fold(t) { w, (name, f) -> w.dataFetcher(name, DataFetcher { f(it) }) } }
            .type("Product") { t ->
                t.dataFetcher("metafield") { e ->
                    e.getSource<Obj>()!!.objs("metafields").find { it["namespace"] == e.getArgument("namespace") && it["key"] == e.getArgument("key") }
                }
            }
            .type("Image") { t ->
                t.dataFetcher("transformedSrc") { e ->
                    val size = listOfNotNull(e.getArgument<Int>("maxWidth")?.let { "width=$it" }, e.getArgument<Int>("maxHeight")?.let { "height=$it" })
                    e.getSource<Obj>()!!["originalSrc"].toString() + size.joinToString("&", "?").takeIf { size.isNotEmpty() }.orEmpty()
                }
            }
            .build()
        GraphQL.newGraphQL(SchemaGenerator().makeExecutableSchema(SchemaParser().parse(resource("storefront.graphqls")), wiring)).build()
    }

    /** Executes a GraphQL request text: the answer as {"data": ..., "errors": [...]}. */
    fun execute(query: String): Map<String, Any?> = synchronized(this) { graphQL.execute(query).toSpecification() }

    fun product(rawId: String?): Obj? = nodes[gid("Product", rawId)]

    fun variant(rawId: String?): Obj? = nodes[gid("ProductVariant", rawId)]

    fun customerByEmail(email: String?) = customers.find { it["email"].toString().equals(email, ignoreCase = true) }

    fun customerById(id: String?) = customers.find { it["id"] == id || it["id"] == gid("Customer", id) }

    // region catalogue

    private fun buildProduct(p: Obj): Obj = p.apply {
        val raw = p["id"]
        val images = objs("images").map { image(it) }
        val variants = objs("variants").map { v ->
            val price = money(v["price"])
            val compareAt = v["compareAtPrice"]?.let(::money)
            v.apply {
                putAll(mapOf("__typename" to "ProductVariant", "id" to gid("ProductVariant", v["id"]), "price" to price,
                    "compareAtPrice" to compareAt, "availableForSale" to ((v["quantity"] as Int) > 0),
                    "selectedOptions" to v.obj("options").map { (name, value) -> mapOf("name" to name, "value" to value) },
                    "image" to images.getOrNull(v["image"] as? Int ?: 0), "product" to p,
                    "presentmentPrices" to listOf(mapOf("price" to moneyV2(price), "compareAtPrice" to compareAt?.let(::moneyV2)))))
            }
        }
        putAll(mapOf("__typename" to "Product", "id" to gid("Product", raw), "rawId" to raw.toString().toLong(),
            "descriptionHtml" to "<p>${p["description"]}</p>", "onlineStoreUrl" to "{{baseUrl}}/products/${p["handle"]}",
            "images" to images, "variants" to variants, "availableForSale" to variants.any { it["availableForSale"] == true },
            "minPrice" to variants.minOf { it["price"] as BigDecimal }, "rank" to -(p["sales"] as? Int ?: 0),
            "options" to objs("options").mapIndexed { i, o -> o + ("id" to gid("ProductOption", "$raw$i")) },
            "metafields" to objs("metafields").map { it + ("id" to gid("Metafield", it["id"])) }))
        variants.forEach { nodes[it["id"].toString()] = it }
        nodes[p["id"].toString()] = p
    }

    private fun image(i: Obj): Obj = i.apply {
        putAll(mapOf("id" to gid("ProductImage", i["id"]), "originalSrc" to i["src"]))
    }

    private fun buildCollection(c: Obj): Obj = c.apply {
        putAll(mapOf("__typename" to "Collection", "rawId" to c["id"].toString().toLong(), "id" to gid("Collection", c["id"]),
            "image" to c["image"]?.let { image(it.obj()) }, "products" to (c["products"] as List<*>).map { product(it.toString())!! }))
        nodes[c["id"].toString()] = c
    }

    private fun buildCustomer(c: Obj): Obj = c.apply {
        putAll(mapOf("id" to gid("Customer", c["id"]), "displayName" to listOfNotNull(c["firstName"], c["lastName"]).joinToString(" ")))
        put("orders", c.objs("orders").map { order(it, c) })
    }

    private fun order(o: Obj, customer: Obj): Obj {
        val lines = o.objs("lines").map { l ->
            val v = variant(l["variant"].toString())!!
            mapOf("title" to v.obj("product")["title"], "quantity" to l["quantity"], "variant" to v,
                "total" to (v["price"] as BigDecimal) * (l["quantity"] as Int).toBigDecimal())
        }
        val subtotal = lines.fold(BigDecimal.ZERO.setScale(2)) { sum, l -> sum + l["total"] as BigDecimal }
        return mutableMapOf("__typename" to "Order", "id" to gid("Order", o["id"]), "rawId" to o["id"].toString().toLong(),
            "name" to "#${o["number"]}", "orderNumber" to o["number"], "processedAt" to o["processedAt"], "email" to customer["email"],
            "statusUrl" to "{{baseUrl}}/orders/${o["id"]}/status", "subtotalPrice" to subtotal, "lineItems" to lines,
            "totalPrice" to subtotal + money(o["shipping"] ?: 0)).also { nodes[it["id"].toString()] = it }
    }

    /** A node by global id, also Base64-encoded ("Z2lkOi8v..."), without any "?query". */
    private fun node(id: String): Obj? =
        decodeId(id).let { key -> nodes[key] ?: checkouts[key.substringAfterLast('/')]?.let(::checkoutView) }

    private fun decodeId(id: String) = (if (id.startsWith("gid://")) id
        else runCatching { String(Base64.getDecoder().decode(id)) }.getOrDefault(id)).substringBefore('?')

    // endregion

    // region mutations

    private val mutations: Map<String, (DataFetchingEnvironment) -> Any?> = mapOf(
        "customerCreate" to { e ->
            val input = e.arg<Map<String, Any?>>("input")
            val email = input["email"].toString().trim()
            val errors = listOfNotNull(
                userError("INVALID", "Email is invalid", "input", "email").takeUnless { email.matches(EMAIL) },
                userError("TAKEN", "Email has already been taken", "input", "email").takeIf { customerByEmail(email) != null },
                userError("TOO_SHORT", "Password is too short (minimum is 5 characters)", "input", "password")
                    .takeIf { input["password"].toString().length < 5 })
            val id = customers.maxOf { it["id"].toString().substringAfterLast('/').toLong() } + 1
            val customer = if (errors.isNotEmpty()) null else buildCustomer(input.toMutableMap().apply {
                putAll(mapOf("id" to id, "email" to email, "orders" to emptyList<Any>()))
            }).also { customers += it }
            mapOf("customer" to customer, "customerUserErrors" to errors)
        },
        "customerAccessTokenCreate" to { e ->
            val input = e.arg<Map<String, Any?>>("input")
            val customer = customerByEmail(input["email"]?.toString()?.trim())?.takeIf { it["password"] == input["password"] }
            val expires = now() + tokenLifetimeMillis
            val token = customer?.let { c -> UUID.randomUUID().toString().replace("-", "").also { tokens[it] = c to expires } }
            mapOf("customerAccessToken" to token?.let { mapOf("accessToken" to it, "expiresAt" to Instant.ofEpochMilli(expires).toString()) },
                "customerUserErrors" to listOfNotNull(userError("UNIDENTIFIED_CUSTOMER", "Unidentified customer").takeIf { token == null }))
        },
        "customerRecover" to { e ->
            val email = e.arg<String>("email").trim()
            val known = customerByEmail(email) != null
            if (known) recoveryEmails += email
            mapOf("customerUserErrors" to listOfNotNull(
                userError("UNIDENTIFIED_CUSTOMER", "Could not find customer", "email").takeUnless { known }))
        },
        "checkoutCreate" to { e ->
            val input = e.arg<Map<String, Any?>>("input")
            val token = UUID.randomUUID().toString().replace("-", "")
            val state = mutableMapOf<String, Any?>("id" to gid("Checkout", token), "token" to token, "lines" to emptyList<Any>())
            val errors = setLines(state, input["lineItems"]) +
                (input["email"]?.let { setEmail(state, it.toString()) } ?: emptyList()) +
                (input["shippingAddress"]?.let { setAddress(state, it.obj()) } ?: emptyList())
            if (errors.isEmpty()) checkouts[token] = state
            checkoutPayload(if (errors.isEmpty()) state else null, errors)
        },
        "checkoutLineItemsReplace" to { e -> updateCheckout(e, "userErrors") { setLines(it, e.getArgument("lineItems")) } },
        "checkoutEmailUpdateV2" to { e -> updateCheckout(e) { setEmail(it, e.arg("email")) } },
        "checkoutShippingAddressUpdateV2" to { e -> updateCheckout(e) { setAddress(it, e.arg("shippingAddress")) } },
        "checkoutShippingLineUpdate" to { e ->
            updateCheckout(e) { state ->
                val handle = e.arg<String>("shippingRateHandle")
                if (shippingRates(state)?.any { it["handle"] == handle } == true) emptyList<Obj>().also { state["shippingHandle"] = handle }
                else listOf(userError("INVALID", "Shipping rate is not available", "shippingRateHandle"))
            }
        },
    )

    /** Applies [change] to a copy of the checkout and keeps it only when no user error came back. */
    private fun updateCheckout(e: DataFetchingEnvironment, errorsKey: String = "checkoutUserErrors", change: (Obj) -> List<Obj>): Any? {
        val current = checkouts[decodeId(e.arg("checkoutId")).substringAfterLast('/')]
            ?: return checkoutPayload(null, listOf(userError("INVALID", "Checkout does not exist", "checkoutId")), errorsKey)
        val copy = current.toMutableMap()
        val errors = change(copy)
        if (errors.isEmpty()) current.putAll(copy)
        return checkoutPayload(current, errors, errorsKey)
    }

    private fun checkoutPayload(state: Obj?, errors: List<Obj>, errorsKey: String = "checkoutUserErrors") =
        mapOf("checkout" to state?.let(::checkoutView), errorsKey to errors)

    private fun setLines(state: Obj, input: Any?): List<Obj> {
        val lines = input.objs().mapIndexed { i, line ->
            val variant = node(line["variantId"].toString())?.takeIf { it["__typename"] == "ProductVariant" }
            val quantity = line["quantity"] as Int
            val error = when {
                variant == null -> userError("INVALID", "Variant is invalid", "lineItems", "$i", "variantId")
                quantity < 1 -> userError("INVALID", "Quantity must be greater than 0", "lineItems", "$i", "quantity")
                quantity > variant["quantity"] as Int ->
                    userError("NOT_ENOUGH_IN_STOCK", "Only ${variant["quantity"]} of ${variant.obj("product")["title"]} left in stock", "lineItems", "$i", "quantity")
                else -> null
            }
            mapOf("variant" to variant, "quantity" to quantity, "customAttributes" to line["customAttributes"].objs(), "error" to error)
        }
        val errors = lines.mapNotNull { it["error"]?.obj() }
        if (errors.isEmpty()) state["lines"] = lines
        return errors
    }

    private fun setEmail(state: Obj, email: String): List<Obj> =
        if (email.trim().matches(EMAIL)) emptyList<Obj>().also { state["email"] = email.trim() }
        else listOf(userError("INVALID", "Email is invalid", "email"))

    private fun setAddress(state: Obj, address: Map<String, Any?>): List<Obj> {
        val errors = listOf("address1", "city", "country", "zip").filter { address[it]?.toString().isNullOrBlank() }
            .map { userError("BLANK", "${it.replaceFirstChar(Char::uppercase)} can't be blank", "shippingAddress", it) }
        if (errors.isEmpty()) state["shippingAddress"] = address
        return errors
    }

    private fun subtotal(state: Obj) = state.objs("lines").fold(BigDecimal.ZERO.setScale(2)) { sum, l ->
        sum + l.obj("variant")["price"] as BigDecimal * (l["quantity"] as Int).toBigDecimal()
    }

    /**
     * The rates of shop.json for the checkout's lines, once it has a shipping address: "freeOver"
     * makes a rate free from that subtotal, "perExtraItem" adds to it for each item past the first.
     */
    private fun shippingRates(state: Obj): List<Obj>? {
        if (state["shippingAddress"] == null) return null
        val subtotal = subtotal(state)
        val items = state.objs("lines").sumOf { it["quantity"] as Int }
        return data.objs("shippingRates").map<Obj, Obj> { r ->
            val price = when {
                r["freeOver"]?.let { subtotal >= money(it) } == true -> money(0)
                else -> money(r["price"]) + (r["perExtraItem"]?.let(::money) ?: money(0)) * (items - 1).coerceAtLeast(0).toBigDecimal()
            }
            mutableMapOf("handle" to r["handle"], "title" to r["title"], "price" to price)
        }
    }

    private fun checkoutView(state: Obj): Obj {
        val rates = shippingRates(state)
        val shippingLine = rates?.find { it["handle"] == state["shippingHandle"] }
        // "ready" and availableShippingRates "ready" are always true here, whereas Shopify answers
        // false while it is still computing the checkout. totalPrice is only the subtotal plus the
        // chosen shipping rate, without the taxes Shopify's checkout total includes.
        return mutableMapOf("__typename" to "Checkout", "id" to state["id"], "email" to state["email"],
            "webUrl" to "{{baseUrl}}/checkouts/${state["token"]}", "ready" to true, "subtotalPrice" to subtotal(state),
            "totalPrice" to subtotal(state) + (shippingLine?.get("price") as? BigDecimal ?: money(0)),
            "lineItems" to state.objs("lines").mapIndexed { i, l ->
                mapOf("__typename" to "CheckoutLineItem", "id" to gid("CheckoutLineItem", "${state["token"]}$i"),
                    "title" to l.obj("variant").obj("product")["title"], "quantity" to l["quantity"], "variant" to l["variant"],
                    "customAttributes" to l["customAttributes"])
            },
            "shippingAddress" to state["shippingAddress"], "shippingLine" to shippingLine,
            "availableShippingRates" to mapOf("ready" to true, "shippingRates" to rates))
    }

    // endregion

    private fun userError(code: String, message: String, vararg field: String): Obj =
        mutableMapOf("code" to code, "field" to field.toList().takeIf { it.isNotEmpty() }, "message" to message)

    @Suppress("UNCHECKED_CAST")
    private fun <T> DataFetchingEnvironment.arg(name: String): T = getArgument<T>(name) as T

    private fun gid(type: String, id: Any?) = "gid://shopify/$type/$id"

    private fun money(value: Any?): BigDecimal = BigDecimal(value.toString()).setScale(2)

    private fun moneyV2(amount: BigDecimal) = mapOf("amount" to amount, "currencyCode" to currency)

    private fun now() = System.currentTimeMillis()

    /**
     * Fields read their map entry, connections (types named "...Connection") are paged from the
     * list under the field's name, Node types resolve by "__typename", custom scalars pass through.
     */
    private inner class Wiring : WiringFactory {
        override fun providesScalar(environment: ScalarWiringEnvironment) =
            !ScalarInfo.isGraphqlSpecifiedScalar(environment.scalarTypeDefinition.name)

        override fun getScalar(environment: ScalarWiringEnvironment): GraphQLScalarType = GraphQLScalarType.newScalar()
            .name(environment.scalarTypeDefinition.name)
            .coercing(object : Coercing<Any, Any> {
                override fun serialize(value: Any, context: GraphQLContext, locale: Locale) =
                    (value as? BigDecimal)?.toPlainString() ?: value.toString()

                override fun parseValue(value: Any, context: GraphQLContext, locale: Locale) = value

                override fun parseLiteral(value: Value<*>, variables: CoercedVariables, context: GraphQLContext, locale: Locale) =
                    (value as? StringValue)?.value ?: value.toString()
            }).build()

        override fun providesTypeResolver(environment: InterfaceWiringEnvironment) = true

        override fun getTypeResolver(environment: InterfaceWiringEnvironment) =
            graphql.schema.TypeResolver { it.schema.getObjectType(it.getObject<Obj>()["__typename"].toString()) }

        override fun getDefaultDataFetcher(environment: FieldWiringEnvironment): DataFetcher<*> {
            val name = environment.fieldDefinition.name
            val paged = TypeUtil.unwrapAll(environment.fieldDefinition.type).name.endsWith("Connection")
            return DataFetcher { e -> e.getSource<Obj>()?.get(name).let { if (paged) connection(e, it.objs()) else it } }
        }
    }

    private fun connection(e: DataFetchingEnvironment, all: List<Obj>): Obj {
        var items = all
        // Only the "tag" of each filter is applied, and other filter keys are ignored; Shopify's
        // product filters also narrow by price, availability, product type, vendor and variant
        // option.
        e.getArgument<List<Map<String, Any?>>>("filters")?.mapNotNull { it["tag"] }?.forEach { tag ->
            items = items.filter { tag in it["tags"] as List<*> }
        }
        SORT_FIELDS[e.getArgument("sortKey")]?.let { key ->
            @Suppress("UNCHECKED_CAST")
            items = items.sortedWith(compareBy { it[key] as Comparable<*>? })
        }
        if (e.getArgument<Boolean>("reverse") == true) items = items.reversed()
        val cursors = items.mapIndexed { i, item -> Base64.getEncoder().encodeToString((item["id"] ?: "$i").toString().toByteArray()) }
        val start = e.getArgument<String>("after")?.let { cursors.indexOf(it) + 1 } ?: 0
        val end = e.getArgument<Int>("first")?.let { minOf(items.size, start + it) } ?: items.size
        return mutableMapOf("edges" to (start until end).map { mapOf("cursor" to cursors[it], "node" to items[it]) },
            "pageInfo" to mapOf("hasNextPage" to (end < items.size), "hasPreviousPage" to (start > 0)))
    }

    private companion object {
        val EMAIL = Regex("^[^@\\s]+@[^@\\s]+\\.[^@\\s]+$")
        val SORT_FIELDS = mapOf("TITLE" to "title", "PRICE" to "minPrice", "CREATED" to "createdAt", "BEST_SELLING" to "rank",
            "ID" to "rawId", "PROCESSED_AT" to "processedAt", "TOTAL_PRICE" to "totalPrice")
    }
}
