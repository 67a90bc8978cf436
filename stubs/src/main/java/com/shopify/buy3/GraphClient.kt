// Stand-in for Shopify's Mobile Buy SDK (com.shopify.buy3): the Storefront API client and its calls.
package com.shopify.buy3

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import java.io.IOException

/**
 * Sends GraphQL text (`Content-Type: application/graphql`) as a POST to
 * `https://<shopDomain>/api/graphql`, or `http://` for a localhost / 127.0.0.1 domain with a port,
 * with the `X-Shopify-Storefront-Access-Token` header.
 */
class GraphClient(
    context: Context,
    val shopDomain: String,
    private val accessToken: String,
    private val httpClient: OkHttpClient = OkHttpClient()
) {
    private val userAgent = "Mobile Buy SDK Android stand-in/${context.packageName}"

    val endpoint: String
        get() {
            val local = Regex("^(localhost|127\\.0\\.0\\.1):\\d+$").matches(shopDomain)
            return (if (local) "http://" else "https://") + shopDomain + "/api/graphql"
        }

    fun queryGraph(query: Storefront.QueryRootQuery) = QueryGraphCall(newCall(query.toString()))

    fun mutateGraph(mutation: Storefront.MutationQuery) = MutationGraphCall(newCall(mutation.toString()))

    private fun newCall(body: String): Call = httpClient.newCall(
        Request.Builder()
            .url(endpoint)
            .header("X-Shopify-Storefront-Access-Token", accessToken)
            .header("User-Agent", userAgent)
            .post(RequestBody.create(MediaType.parse("application/graphql; charset=utf-8"), body))
            .build()
    )
}

/** One GraphQL request; callbacks run on the main looper, and not at all once cancelled. */
abstract class GraphCall<T> internal constructor(private val call: Call) {
    private val mainHandler = Handler(Looper.getMainLooper())

    val isCanceled: Boolean get() = call.isCanceled

    fun cancel() = call.cancel()

    protected abstract fun parse(data: JsonObject): T

    protected fun start(success: (T) -> Unit, failure: (GraphError) -> Unit) {
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) = deliver { failure(GraphError(e.message, e)) }

            override fun onResponse(call: Call, response: Response) {
                val result = try {
                    read(response)
                } catch (e: Exception) {
                    e as? GraphError ?: GraphError("Invalid response: ${e.message}", e)
                }
                @Suppress("UNCHECKED_CAST")
                deliver { if (result is GraphError) failure(result) else success(result as T) }
            }
        })
    }

    private fun read(response: Response): T = response.use {
        val text = it.body()?.string().orEmpty()
        if (!it.isSuccessful) throw GraphError("HTTP ${it.code()}: $text")
        val json = JsonParser.parseString(text).asJsonObject
        // A non-empty GraphQL errors array fails the whole call here, even when data came back;
        // the Shopify client instead hands such errors to the success callback inside its response
        // object.
        val errors = json.get("errors")?.takeIf { e -> e.isJsonArray && e.asJsonArray.size() > 0 }?.asJsonArray
        if (errors != null) {
            throw GraphError(errors.joinToString("; ") { e -> e.asJsonObject.get("message")?.asString ?: e.toString() })
        }
        val data = json.get("data")?.takeIf { d -> d.isJsonObject } ?: throw GraphError("Response without data")
        parse(data.asJsonObject)
    }

    private fun deliver(action: () -> Unit) {
        mainHandler.post { if (!call.isCanceled) action() }
    }
}

class QueryGraphCall internal constructor(call: Call) : GraphCall<Storefront.QueryRoot>(call) {
    override fun parse(data: JsonObject) = Storefront.QueryRoot(data)

    fun enqueue(success: (Storefront.QueryRoot) -> Unit, failure: (GraphError) -> Unit): QueryGraphCall =
        apply { start(success, failure) }
}

class MutationGraphCall internal constructor(call: Call) : GraphCall<Storefront.Mutation>(call) {
    override fun parse(data: JsonObject) = Storefront.Mutation(data)

    fun enqueue(success: (Storefront.Mutation) -> Unit, failure: (GraphError) -> Unit): MutationGraphCall =
        apply { start(success, failure) }
}
