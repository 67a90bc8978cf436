/*
 * Fetches product variants by id in one nodes query, each with its parent product's fields and any
 * requested metafields, and suspends until the answer arrives.
 */
package co.belvirex.app.utils.dataSources.shopify.variants

import co.belvirex.app.utils.dataSources.shopify.helper.ShopifyHelper
import co.belvirex.app.utils.dataSources.shopify.helper.productFields
import co.belvirex.app.utils.dataSources.shopify.helper.variantFields
import co.belvirex.app.utils.helpers.RawIdHelper
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import co.belvirex.app.utils.pokos.Metafield
import com.shopify.buy3.Storefront

object ShopifyVariantsDataSource : VariantsDataSourceInterface {

    override suspend fun findVariantsById(
        variantIds: List<String>,
        requiredMetafields: List<Metafield>?
    ): List<Storefront.ProductVariant> {
        // An empty id list returns at once, without sending a request.
        if (variantIds.isEmpty()) return emptyList()
        val query = Storefront.query {
            // Ids go through RawIdHelper.toVariantId. Unknown ids come back as null nodes, which
            // filterIsInstance drops while keeping the others in request order.
            field("nodes", "ids" to variantIds.map { RawIdHelper.toVariantId(it) }) {
                on("ProductVariant") {
                    variantFields()
                    field("product") { productFields(requiredMetafields) }
                }
            }
        }
        return SuspendAsyncHelper.runAsSuspendAsync { success, failure ->
            ShopifyHelper.observableCall(query, { success(it.nodes.filterIsInstance<Storefront.ProductVariant>()) }, failure)
        }
    }
}
