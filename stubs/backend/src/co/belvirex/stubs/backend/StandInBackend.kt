// Stand-in backend for the tests and the start example: one local HTTP server (127.0.0.1, free
// port) that plays the servers the app talks to, answering from shop.json and keeping what the
// calls create: the Storefront GraphQL API (StorefrontApi), the app's Parse backend (cloud
// functions) and the third-party REST APIs of the Retrofit services. Nothing is canned.
package co.belvirex.stubs.backend

import com.google.gson.GsonBuilder
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import okhttp3.mockwebserver.SocketPolicy
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.URLDecoder
import java.util.Base64
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.logging.Level
import java.util.logging.Logger
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

internal typealias Obj = MutableMap<String, Any?>

/**
 * `start()` gives the base URL ("http://127.0.0.1:<port>/"). The app reaches it through the system
 * properties of [systemProperties]. In shop.json, "{{baseUrl}}" (the base URL without its last
 * "/") and "{{host}}" (host:port) stand for the running server's address in every answer.
 */
class StandInBackend(dataResource: String = "shop.json") {
    private val server = MockWebServer()
    private val data: Obj = plain(JsonParser.parseString(resource(dataResource))).obj()
    private val storefront = StorefrontApi(data)
    private val gson = GsonBuilder().disableHtmlEscaping().serializeNulls().create()
    private val host get() = "127.0.0.1:${server.port}"
    private val baseUrl get() = "http://$host/"
    private val parseTokens = HashMap<String, Obj>()
    private val swymUsers = HashMap<String, String>()
    private val swymLists = HashMap<String, MutableList<Obj>>()
    private val wishlists = HashMap<String, MutableList<Obj>>()
    private val reviews = data.objs("reviews").toMutableList()

    /** Every request, as "METHOD /path?query". */
    val requests: MutableList<String> = CopyOnWriteArrayList()
    /** Klaviyo track events, decoded from their Base64 JSON. */
    val klaviyoEvents: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()
    /** Back-in-stock subscriptions (Klaviyo and the BIS API), with "source". */
    val backInStockSubscriptions: MutableList<Map<String, Any?>> = CopyOnWriteArrayList()
    /** Sailthru "user" calls: their form fields. */
    val sailthruUserCalls: MutableList<Map<String, String>> = CopyOnWriteArrayList()
    /** Emails customerRecover was asked for (known customers only). */
    val recoveryEmails: List<String> get() = storefront.recoveryEmails
    /** While true, every request is dropped unanswered, as by a server that cannot be reached. */
    @Volatile var unreachable = false
    /** Lifetime of new customer access tokens. */
    var customerTokenLifetimeMillis: Long
        get() = storefront.tokenLifetimeMillis
        set(value) { storefront.tokenLifetimeMillis = value }

    fun start(): String {
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest) = handle(request)
        })
        Logger.getLogger(MockWebServer::class.java.name).level = Level.WARNING
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        return baseUrl
    }

    fun shutdown() = server.shutdown()

    /** The system properties that point the app at this server (set them before the app starts). */
    fun systemProperties(appId: String = data.obj("apps").keys.first()) = mapOf(
        "belvirex.parseServer" to baseUrl + "parse/", "belvirex.appId" to appId, "belvirex.api.baseUrl" to baseUrl)

    /** Sets [systemProperties]. */
    fun applySystemProperties(appId: String = data.obj("apps").keys.first()) =
        systemProperties(appId).forEach { (key, value) -> System.setProperty(key, value) }

    /** The stored configuration of [appId] (mutable, e.g. to switch an integration off). */
    fun appConfiguration(appId: String): MutableMap<String, Any?>? = data.obj("apps")[appId]?.obj()

    /** The Simplistic wishlist items of a customer. */
    fun simplisticWishlist(customerId: String): List<Map<String, Any?>> = wishlists[customerId].orEmpty()

    companion object {
        /**
         * One started backend per class loader: the Parse SDK keeps the server it was first
         * initialised with for the whole process, so tests share this one.
         */
        val shared: StandInBackend by lazy { StandInBackend().apply { start() } }
    }

    private fun handle(request: RecordedRequest): MockResponse = synchronized(this) {
        if (unreachable) return MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)
        val url = request.requestUrl
        requests += "${request.method} ${url.encodedPath()}${url.encodedQuery()?.let { "?$it" }.orEmpty()}"
        val segments = url.pathSegments().filter { it.isNotEmpty() }
        val call = Call(request, segments, request.body.readUtf8())
        try {
            when {
                segments.lastOrNull() == "graphql" -> storefront(call)
                "functions" in segments -> parseFunction(call, segments[segments.indexOf("functions") + 1])
                else -> rest(call)
            }
        } catch (e: Failure) {
            answer(e.body ?: mapOf("error" to e.message), e.status)
        } catch (e: RuntimeException) {
            answer(mapOf("error" to e.toString()), 500)
        }
    }

    private fun rest(call: Call): MockResponse {
        val path = call.segments.joinToString("/")
        return when {
            call.segments.lastOrNull() in setOf("fetch-lists", "create", "fetch-list-with-contents", "update-ctx") -> swym(call)
            path.endsWith("wishlist") || path.endsWith("wishlist/add") || path.endsWith("wishlist/remove") -> simplistic(call)
            path.endsWith("widget/reviews") || path.endsWith("reviews3") -> stamped(call)
            path.endsWith("full_text_search") || call.segments.lastOrNull() == "ac" -> instantSearch(call)
            path.endsWith("timeline") -> fourSixty(call)
            path.endsWith("track") || path.endsWith("catalog/subscribe") -> klaviyo(call)
            path.endsWith("user") || path.endsWith("subscribe") -> sailthru(call)
            else -> fail(404, "No route for ${call.request.method} /$path")
        }
    }

    // region Storefront and Parse

    private fun storefront(call: Call): MockResponse {
        if (call.header("X-Shopify-Storefront-Access-Token") != data["storefrontAccessToken"]) {
            fail(401, "", mapOf("errors" to listOf(mapOf("message" to "[API] Invalid API key or access token"))))
        }
        // The whole request body is executed as GraphQL query text, as Shopify does for
        // application/graphql requests; a JSON body with "query" and "variables", which Shopify
        // also accepts, is not unpacked here, so it would fail to parse as a query.
        return answer(storefront.execute(call.body))
    }

    /** Parse cloud functions: params in the JSON body, answer {"result": ...}, errors {"code", "error"}. */
    private fun parseFunction(call: Call, name: String): MockResponse {
        if (call.header("X-Parse-Application-Id") != data["parseApplicationId"]) fail(403, "unauthorized")
        val params = call.json()
        val appId = params["appId"]?.toString()
        val result: Any? = when (name) {
            "mobile_getAppConfiguration" -> app(appId)
            "mobile_getNotifications" -> data.objs("notifications").filter { it["appId"] == appId }
                .sortedByDescending { it["createdAt"].toString() }
                .map { n -> mapOf("__type" to "Object", "className" to "Notification", "objectId" to n["objectId"],
                    "createdAt" to n["createdAt"], "updatedAt" to n["createdAt"], "appId" to appId, "data" to n["data"]) }
            "mobile_identifyUser" -> identifyUser(params)
            "mobile_getSwymIds" -> swymIds(call, params)
            promoFunction(appId) -> applyPromos(params)
            else -> parseFail("Invalid function: \"$name\"")
        }
        return answer(mapOf("result" to result))
    }

    private fun app(appId: String?): Obj = data.obj("apps")[appId]?.obj() ?: parseFail("No app with id $appId")

    private fun promoFunction(appId: String?) = (data.obj("apps")[appId] as? Map<*, *>)?.let { app ->
        app["settings"].obj().objs("integrations").find { it["name"] == "promo-engine" && it["enabled"] == true }
    }?.obj("fields")?.get("url")

    private fun identifyUser(params: Obj): Obj {
        val customer = storefront.customerById(params["customerId"]?.toString())
            ?: storefront.customerByEmail(params["email"]?.toString())
            ?: parseFail("No customer ${params["customerId"] ?: params["email"]}")
        val token = "r:" + UUID.randomUUID().toString().replace("-", "")
        parseTokens[token] = customer
        return mutableMapOf("token" to token, "customerId" to customer["id"], "email" to customer["email"])
    }

    /** Registers the identified user with Swym: one reg id per partner and email, a new session id per call. */
    private fun swymIds(call: Call, params: Obj): Obj {
        val customer = parseTokens[call.header("Authorization")] ?: fail(401, "", mapOf("code" to 209, "error" to "Invalid session token"))
        val partnerId = params["partnerId"]?.toString()
        if (integrations().none { it["name"] == "swym" && it.obj("fields")["partnerId"] == partnerId }) parseFail("Unknown Swym partner $partnerId")
        if (!customer["email"].toString().equals(params["userEmail"]?.toString(), ignoreCase = true)) parseFail("The email is not the identified user's")
        val regId = "reg-" + hmac(partnerId.orEmpty(), customer["email"].toString()).take(24)
        swymUsers[regId] = customer["email"].toString()
        return mutableMapOf("regId" to regId, "sessionId" to UUID.randomUUID().toString())
    }

    /**
     * The promo engine: each line gets the first configured banner whose include collection is in
     * its "_collection_ids" and whose exclude collection is not ("percentage" or "fixed" per item).
     */
    private fun applyPromos(params: Obj): Obj {
        val promos = params.objs("promos").ifEmpty { app(params["appId"]?.toString()).obj("settings").obj("promoConfig").objs("promoBanners") }
        val cart = params.obj("cart")
        var totalDiscount = BigDecimal.ZERO
        val lines = cart.objs("line_items").map { line ->
            val properties = (line["properties"] as? Map<*, *>).orEmpty().mapKeysTo(LinkedHashMap()) { it.key.toString() }
            val handles = properties["_collection_ids"]?.toString().orEmpty().split(",").filter { it.isNotBlank() }
            val promo = promos.firstOrNull { p ->
                p["include"]?.obj()?.get("collectionIncludes") in handles && p["exclude"]?.obj()?.get("collectionIncludes") !in handles
            }
            val quantity = (line["quantity"] as Number).toInt()
            val linePrice = BigDecimal(line["line_price"].toString()).setScale(2, RoundingMode.HALF_UP)
            if (promo != null) {
                val discount = promo.obj("discount")
                val value = BigDecimal(discount["discount"].toString())
                val amount = (if (discount["discountType"] == "percentage") linePrice * value / BigDecimal(100)
                    else value * quantity.toBigDecimal()).min(linePrice).setScale(2, RoundingMode.HALF_UP)
                totalDiscount += amount
                properties["_discounted_price"] = (linePrice - amount).toPlainString()
                properties["_discounts"] = listOf(mapOf("amount" to amount.toDouble(), "message" to promo["message"], "type" to discount["discountType"]))
            }
            line + mapOf("quantity" to quantity, "properties" to properties, "is_discounted" to (promo != null),
                "line_price" to (properties["_discounted_price"]?.toString()?.toDouble() ?: linePrice.toDouble()))
        }
        val cents = (totalDiscount * BigDecimal(100)).toInt()
        return mutableMapOf("cart" to cart + mapOf("line_items" to lines, "total_discount" to cents,
            "total_price" to (cart["original_total_price"] as? Number ?: 0).toInt() - cents))
    }

    // endregion

    // region third-party REST APIs

    private fun swym(call: Call): MockResponse {
        val form = call.form()
        val partnerId = call.query("pid")
        if (integrations().none { it["name"] == "swym" && it.obj("fields")["partnerId"] == partnerId }) fail(403, "Unknown pid $partnerId")
        val regId = form["regid"]?.takeIf { it in swymUsers } ?: fail(401, "Invalid regid")
        if (form["sessionid"].isNullOrBlank()) fail(401, "Missing sessionid")
        val lists = swymLists.getOrPut(regId) { mutableListOf() }
        fun list() = lists.find { it["lid"] == form["lid"] } ?: fail(404, "No list ${form["lid"]}")
        fun items(key: String) = form[key]?.let { plain(JsonParser.parseString(it)).objs() }.orEmpty()
        return answer(when (call.segments.last()) {
            "fetch-lists" -> lists.map { it - "items" + ("cnt" to it.objs("items").size) }
            "create" -> {
                val name = form["lname"]?.takeIf { it.isNotBlank() } ?: fail(400, "lname is required")
                mutableMapOf<String, Any?>("lid" to "lst-${UUID.randomUUID()}", "lname" to name, "items" to mutableListOf<Obj>())
                    .also { lists += it }.minus("items")
            }
            "fetch-list-with-contents" -> list().let { mapOf("list" to it - "items", "items" to it["items"]) }
            else -> list().let { list ->
                val added = items("a")
                val deleted = items("d").map { it["epi"].toString() }
                added.forEach { item -> storefront.variant(item["epi"].toString()) ?: fail(400, "Unknown variant ${item["epi"]}") }
                @Suppress("UNCHECKED_CAST")
                val stored = list["items"] as MutableList<Obj>
                stored.removeAll { it["epi"].toString() in deleted || added.any { a -> a["epi"].toString() == it["epi"].toString() } }
                stored.addAll(added)
                mapOf("list" to list - "items", "a" to added, "d" to deleted)
            }
        })
    }

    /** Simplistic wishlist: per customer, checked with the ctk hash (HMAC-SHA256 of the customer id). */
    private fun simplistic(call: Call): MockResponse {
        val body = if (call.request.method == "GET") null else call.json()
        val customerId = body?.get("customerId")?.toString() ?: call.query("customer_id") ?: fail(400, "customer_id is required")
        val ctk = body?.get("ctkHash")?.toString() ?: call.query("ctk")
        if (ctk != hmac(data["simplisticCtkKey"].toString(), customerId)) fail(403, "Invalid ctk")
        val items = wishlists.getOrPut(customerId) { mutableListOf() }
        when (call.segments.last()) {
            "add" -> {
                val variantId = body?.get("variantRawId")?.toString()
                val product = storefront.variant(variantId)?.obj("product")
                if (product == null || product["rawId"].toString() != body?.get("productId")?.toString()) fail(422, "Unknown variant $variantId")
                if (items.none { it["variantId"] == variantId }) {
                    items += mutableMapOf("productHandle" to product["handle"], "productId" to body?.get("productId"), "variantId" to variantId)
                }
            }
            "remove" -> items.removeAll { it["variantId"] == body?.get("variantRawId")?.toString() }
        }
        return answer(mapOf("wishlist" to mapOf("items" to items)))
    }

    /** Stamped reviews: the key of the stamped integration and the shop's domain are checked. */
    private fun stamped(call: Call): MockResponse {
        val key = call.query("apiKey")
        if (integrations().none { it["name"] == "stamped" && it["key"] == key } || call.query("publicKey") != key) fail(401, "Invalid apiKey")
        if (call.query("storeUrl") != host) fail(404, "Unknown store ${call.query("storeUrl")}")
        if (call.segments.last() == "reviews3") {
            val form = call.form()
            val rating = form["reviewRating"]?.toIntOrNull()?.takeIf { it in 1..5 } ?: fail(400, "reviewRating must be 1 to 5")
            val product = storefront.product(form["productId"]) ?: fail(404, "Unknown product ${form["productId"]}")
            if (form["author"].isNullOrBlank() || !form["email"].orEmpty().contains("@")) fail(400, "author and email are required")
            val review = mutableMapOf<String, Any?>("id" to reviews.size + 1, "productId" to form["productId"], "author" to form["author"],
                "email" to form["email"], "reviewRating" to rating, "reviewTitle" to form["reviewTitle"],
                "reviewMessage" to form["reviewMessage"], "productName" to product["title"])
            reviews.add(0, review)
            return answer(review)
        }
        val all = reviews.filter { it["productId"] == call.query("productId") }
        val page = call.query("page")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val take = call.query("take")?.toIntOrNull()?.coerceAtLeast(1) ?: 10
        val rating = if (all.isEmpty()) 0.0 else all.map { (it["reviewRating"] as Number).toDouble() }.average()
        return answer(mapOf("page" to page, "total" to all.size, "rating" to Math.round(rating * 10) / 10.0,
            "data" to all.drop((page - 1) * take).take(take)))
    }

    /** InstantSearch+: full text (every word in title, type, vendor, tags or description) or autocomplete (title word prefixes). */
    private fun instantSearch(call: Call): MockResponse {
        val integration = integrations().find { it["name"] == "instant-search-plus" && it["key"] == call.query("UUID") }
        if (integration == null || integration.obj("fields")["storeId"] != call.query("s")) fail(403, "Unknown store or UUID")
        val words = call.query("q").orEmpty().lowercase().split(Regex("\\s+")).filter { it.isNotEmpty() }
        val found = storefront.products.filter { p ->
            if (call.segments.last() == "ac") {
                val titleWords = p["title"].toString().lowercase().split(" ")
                words.isNotEmpty() && words.all { w -> titleWords.any { it.startsWith(w) } }
            } else {
                val text = listOf(p["title"], p["productType"], p["vendor"], p["description"], p["tags"]).joinToString(" ").lowercase()
                words.isNotEmpty() && words.all { it in text }
            }
        }
        val size = data["searchPageSize"] as Int
        val page = call.query("p")?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        return answer(mapOf("p" to page, "total_p" to (found.size + size - 1) / size, "total_results" to found.size,
            "items" to found.drop((page - 1) * size).take(size).map {
                mapOf("id" to it["rawId"].toString(), "l" to it["title"], "u" to it["onlineStoreUrl"], "p" to it["minPrice"].toString())
            }))
    }

    private fun fourSixty(call: Call): MockResponse {
        val siteKey = call.segments[call.segments.size - 2]
        val posts = data.objs("fourSixtyPosts").filter { it["siteKey"] == siteKey }.ifEmpty { fail(404, "Unknown site $siteKey") }
        val size = call.query("page_size")?.toIntOrNull() ?: 20
        return answer(mapOf("results" to posts.take(size).map { it - "siteKey" }, "next" to null))
    }

    /** Klaviyo: track answers "1" (kept) or "0" (bad payload or key); catalog/subscribe keeps a back-in-stock request. */
    private fun klaviyo(call: Call): MockResponse {
        fun keyKnown(key: Any?) = integrations().any { it["name"] == "klaviyo" && it["key"] == key }
        if (call.segments.last() == "track") {
            val event = runCatching { plain(JsonParser.parseString(String(Base64.getDecoder().decode(call.query("data"))))).obj() }.getOrNull()
            val kept = event != null && keyKnown(event["token"]) && event["event"] != null
            if (kept) klaviyoEvents += event!!
            return MockResponse().setBody(if (kept) "1" else "0")
        }
        val form = call.form()
        if (!keyKnown(form["a"])) fail(401, "Invalid key")
        return backInStock("klaviyo", form["email"], form["variant"], form - "a")
    }

    private fun sailthru(call: Call): MockResponse {
        if (call.segments.last() == "subscribe") {
            val body = call.json()
            return backInStock("bis", body["email"]?.toString(), body["variantId"]?.toString(), body)
        }
        val fields = call.multipart()
        val vars = runCatching { plain(JsonParser.parseString(fields["json"])).obj() }.getOrNull()
        // Only checks that api_key and sig are present; the signature is not verified against the
        // other fields, as Sailthru's API does.
        if (listOf("api_key", "sig").any { fields[it].isNullOrBlank() } || vars?.get("id") == null) fail(400, "api_key, sig and json are required")
        sailthruUserCalls += fields
        return answer(mapOf("ok" to true, "keys" to mapOf("email" to vars!!["id"]), "vars" to vars["vars"]))
    }

    private fun backInStock(source: String, email: String?, variantId: String?, request: Map<String, Any?>): MockResponse {
        if (email.isNullOrBlank() || !email.contains("@")) fail(400, "A valid email is required")
        storefront.variant(variantId) ?: fail(404, "Unknown variant $variantId")
        backInStockSubscriptions += request + mapOf("source" to source)
        return answer(mapOf("subscribed" to true, "email" to email, "variant" to variantId))
    }

    // endregion

    private fun integrations() = data.obj("apps").values.flatMap { it.obj().obj("settings").objs("integrations") }

    private fun answer(body: Any?, status: Int = 200): MockResponse {
        val text = gson.toJson(jsonSafe(body)).replace("{{baseUrl}}", "http://$host").replace("{{host}}", host)
        return MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(text)
    }

    private class Failure(val status: Int, message: String, val body: Any? = null) : Exception(message)

    private fun fail(status: Int, message: String, body: Any? = null): Nothing = throw Failure(status, message, body)

    private fun parseFail(message: String): Nothing = fail(400, message, mapOf("code" to 141, "error" to message))

    private fun hmac(key: String, value: String) = Mac.getInstance("HmacSHA256").run {
        init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        doFinal(value.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    private class Call(val request: RecordedRequest, val segments: List<String>, val body: String) {
        fun header(name: String): String? = request.getHeader(name)
        fun query(name: String): String? = request.requestUrl.queryParameter(name)
        fun json(): Obj = plain(JsonParser.parseString(body.ifBlank { "{}" })).obj()
        fun form(): Map<String, String> = body.split("&").filter { "=" in it }
            .associate { URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }

        /** multipart/form-data text fields by name. */
        fun multipart(): Map<String, String> {
            val boundary = header("Content-Type")?.substringAfter("boundary=", "")?.takeIf { it.isNotEmpty() } ?: return emptyMap()
            return body.split("--$boundary").mapNotNull { part ->
                val name = Regex("name=\"([^\"]+)\"").find(part)?.groupValues?.get(1) ?: return@mapNotNull null
                name to part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
            }.toMap()
        }
    }
}

internal fun resource(name: String): String =
    StandInBackend::class.java.classLoader.getResource(name)?.readText() ?: error("Resource $name is not on the class path")

/** JSON as plain mutable maps, lists, strings, booleans, Ints and BigDecimals. */
internal fun plain(element: JsonElement?): Any? = when {
    element == null || element.isJsonNull -> null
    element.isJsonObject -> element.asJsonObject.entrySet().associateTo(LinkedHashMap()) { it.key to plain(it.value) }
    element.isJsonArray -> element.asJsonArray.mapTo(ArrayList()) { plain(it) }
    element.asJsonPrimitive.isBoolean -> element.asBoolean
    element.asJsonPrimitive.isNumber -> element.asString.let { it.toIntOrNull() ?: BigDecimal(it) }
    else -> element.asString
}

/** Copies into LinkedHashMaps and ArrayLists: Gson 2.8 cannot serialize JDK-internal collections on Java 17. */
private fun jsonSafe(value: Any?): Any? = when (value) {
    is Map<*, *> -> value.entries.associateTo(LinkedHashMap()) { it.key.toString() to jsonSafe(it.value) }
    is Iterable<*> -> value.mapTo(ArrayList()) { jsonSafe(it) }
    else -> value
}

@Suppress("UNCHECKED_CAST")
internal fun Any?.obj(): Obj = this as Obj

internal fun Any?.objs(): List<Obj> = (this as? List<*>).orEmpty().map { it.obj() }

internal fun Map<String, Any?>.obj(key: String): Obj = this[key].obj()

internal fun Map<String, Any?>.objs(key: String): List<Obj> = this[key].objs()
