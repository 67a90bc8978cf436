/*
 * Implements the collection contract as a singleton. Each method builds a query from
 * CollectionQueries and runs it through ShopifyHelper.observableCall, which passes the query root
 * to a success lambda. Numeric collection ids are first converted to node ids with RawIdHelper.
 * The suspending variant wraps the same callback flow in SuspendAsyncHelper.runAsSuspendAsync. The
 * id and handle lookups request 10 and cast the returned node to a collection.
 */
package co.belvirex.app.utils.dataSources.shopify.collections

import co.belvirex.app.utils.dataSources.shopify.helper.ShopifyHelper
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import co.belvirex.app.utils.sealeds.exceptions.FailedToFindDataException
import com.shopify.buy3.GraphError
import com.shopify.buy3.QueryGraphCall
import com.shopify.buy3.Storefront

object ShopifyCollectionsDataSource : CollectionsDataSourceInterface {
    override fun getCollectionsWithProducts(
        success: (List<Storefront.Collection>) -> Unit,
        failure: (GraphError) -> Unit,
    ) {
        val query = CollectionQueries.queryForCollectionsWithProducts()
        ShopifyHelper.observableCall(query, {
            // If shop, collections or edges is null, neither success nor failure is called. Edges
            // whose node is null are dropped from the list.
            it.shop?.collections?.edges?.let { edges ->
                success(edges.mapNotNull { edge -> edge.node })
            }
        }, failure)
    }

    override suspend fun getCollectionsForNotifications(collectionIds: List<Long>): List<Storefront.Collection> {
        return SuspendAsyncHelper.runAsSuspendAsync<List<Storefront.Collection>> { success, failure ->
            val nodeIds = collectionIds.map { RawIdHelper.toCollectionId(it) }
            val query = CollectionQueries.queryForNotificationsCollections(nodeIds)
            // filterIsInstance keeps only nodes that are collections, so ids that resolve to
            // another type or to nothing are left out of the result.
            ShopifyHelper.observableCall(query, { queryRoot ->
                success(queryRoot.nodes.filterIsInstance<Storefront.Collection>())
            }, failure)
        }
    }

    override fun getCollectionsWithProducts(
        collectionIds: List<Long>,
        limit: Int?,
        success: (List<Storefront.Collection>) -> Unit,
        failure: (GraphError) -> Unit,
    ): QueryGraphCall {
        val nodeIds = collectionIds.map { RawIdHelper.toCollectionId(it) }
        // A null limit falls back to 3, the same value the interface uses when limit is omitted.
        val query = CollectionQueries.queryForCollectionsWithProducts(nodeIds, limit ?: 3)
        return ShopifyHelper.observableCall(query, {
            success(it.nodes.filterIsInstance<Storefront.Collection>())
        }, failure)
    }

    override fun findCollectionById(
        collectionId: String,
        success: (Storefront.Collection) -> Unit,
        failure: (Throwable) -> Unit,
    ): QueryGraphCall {
        val query = CollectionQueries.queryForCollectionWithProducts(collectionId, 10)
        return ShopifyHelper.observableCall(query, {
            // The safe cast yields null when the node is absent or is another type. That case goes
            // to failure as a FailedToFindCollectionException carrying the requested id.
            val collection = it.node as? Storefront.Collection
            if (collection != null) {
                success(collection)
            } else {
                failure(FailedToFindDataException.FailedToFindCollectionException(collectionId))
            }
        }, failure)
    }

    override fun findCollectionByHandle(
        collectionHandle: String,
        success: (Storefront.Collection) -> Unit,
        failure: (GraphError) -> Unit,
    ): QueryGraphCall {
        val query =
            CollectionQueries.queryForCollectionWithProductsByHandle(collectionHandle, 10)
        return ShopifyHelper.observableCall(query, {
            val collection = it.node as? Storefront.Collection
            if (collection != null) {
                success(collection)
            }
            // A missing collection is not reported to failure
        }, failure)
    }
}
