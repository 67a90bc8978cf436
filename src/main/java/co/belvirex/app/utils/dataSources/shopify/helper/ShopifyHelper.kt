/*
 * Keeps one process-wide Storefront GraphClient and sends queries and mutations through it
 * asynchronously. setup must run first, because the getter throws IllegalStateException while the
 * client is unset.
 */
package co.belvirex.app.utils.dataSources.shopify.helper

import android.content.Context
import com.shopify.buy3.GraphClient
import com.shopify.buy3.GraphError
import com.shopify.buy3.MutationGraphCall
import com.shopify.buy3.QueryGraphCall
import com.shopify.buy3.Storefront

/**
 * Holds the Storefront client of the configured shop; [setup] runs once the app configuration is
 * loaded. Callbacks run on the main thread.
 */
object ShopifyHelper {

    private var client: GraphClient? = null

    private val graphClient: GraphClient
        get() = client ?: throw IllegalStateException("ShopifyHelper.setup has not been called")

    fun setup(context: Context, shopDomain: String, accessToken: String) {
        // The application context keeps this singleton from holding a shorter-lived context; the
        // given context is used only when that returns null. Calling setup again replaces the
        // client.
        client = GraphClient(context.applicationContext ?: context, shopDomain, accessToken)
    }

    /**
     * Returns the enqueued call, so a caller can keep it and cancel it.
     */
    fun observableCall(
        query: Storefront.QueryRootQuery,
        success: (Storefront.QueryRoot) -> Unit,
        failure: (GraphError) -> Unit
    ): QueryGraphCall = graphClient.queryGraph(query).enqueue(success, failure)

    fun mutationCall(
        mutation: Storefront.MutationQuery,
        success: (Storefront.Mutation) -> Unit,
        failure: (GraphError) -> Unit
    ): MutationGraphCall = graphClient.mutateGraph(mutation).enqueue(success, failure)
}
