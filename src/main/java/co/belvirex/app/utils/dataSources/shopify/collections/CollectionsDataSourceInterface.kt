/*
 * Declares how store collections are fetched from the Shopify Storefront API. Most lookups report
 * through success and failure callbacks and hand back a QueryGraphCall. The notification lookup is
 * a suspending call that returns the list directly.
 */
package co.belvirex.app.utils.dataSources.shopify.collections

import com.shopify.buy3.GraphError
import com.shopify.buy3.QueryGraphCall
import com.shopify.buy3.Storefront

interface CollectionsDataSourceInterface {
    fun getCollectionsWithProducts(
        success: (List<Storefront.Collection>) -> Unit,
        failure: (GraphError) -> Unit,
    )

    /**
     * Callers that leave out limit get 3. Because the type allows null, an explicit null can also
     * be passed.
     */
    fun getCollectionsWithProducts(
        collectionIds: List<Long>,
        limit: Int? = 3,
        success: (List<Storefront.Collection>) -> Unit,
        failure: (GraphError) -> Unit,
    ): QueryGraphCall

    suspend fun getCollectionsForNotifications(collectionIds: List<Long>): List<Storefront.Collection>

    fun findCollectionById(
        collectionId: String,
        success: (Storefront.Collection) -> Unit,
        failure: (Throwable) -> Unit,
    ): QueryGraphCall

    fun findCollectionByHandle(
        collectionHandle: String,
        success: (Storefront.Collection) -> Unit,
        failure: (GraphError) -> Unit,
    ): QueryGraphCall
}
