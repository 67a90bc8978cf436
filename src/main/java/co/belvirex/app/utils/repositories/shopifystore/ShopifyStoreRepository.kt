package co.belvirex.app.utils.repositories.shopifystore

import co.belvirex.app.utils.BelvirexConfiguration

/**
 * The configured Shopify store.
 */
object ShopifyStoreRepository {
    private const val FASHION_NOVA_STORE = "fashionnova"

    /** The shop's domain, e.g. "shop.example". */
    val storeDomain: String?
        get() = BelvirexConfiguration.app?.shopDomain

    fun isFashionNovaProd(): Boolean = BelvirexConfiguration.app?.shopifyStore == FASHION_NOVA_STORE
}
