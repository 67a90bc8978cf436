package co.belvirex.app.utils.dataSources.shopify.variants

import co.belvirex.app.utils.pokos.Metafield
import com.shopify.buy3.Storefront

interface VariantsDataSourceInterface {

    /**
     * The variants found, each with its product (and the product's [requiredMetafields]), in the
     * order of [variantIds]; unknown ids are left out.
     */
    suspend fun findVariantsById(variantIds: List<String>, requiredMetafields: List<Metafield>?): List<Storefront.ProductVariant>
}
