package co.belvirex.app.utils.repositories.promoengine

import co.belvirex.app.models.cart.CartItem
import co.belvirex.app.utils.dataSources.promoengine.PromoEngineDataSourceInterface
import co.belvirex.app.utils.dataSources.promoengine.YMPromoEngineDataSource
import co.belvirex.app.utils.enums.IntegrationsValues
import co.belvirex.app.utils.sealeds.CartUpdateOperation

/**
 * The promo engine, while the promo-engine integration is enabled.
 */
object PromoEngineRepository {

    private val promoEngineDataSource: PromoEngineDataSourceInterface by lazy { YMPromoEngineDataSource() }

    private val dataSource: PromoEngineDataSourceInterface?
        get() = promoEngineDataSource.takeIf {
            IntegrationsValues.getIntegrationIfEnabled(IntegrationsValues.PROMO_ENGINE) != null
        }

    val createCheckoutOnCartModified: Boolean
        get() = dataSource?.createCheckoutOnCartModified ?: false

    /** The cart items with the promos applied, or null when there is nothing to change. */
    suspend fun onCartProductsChange(items: List<CartItem>): List<CartItem>? =
        (dataSource?.onCartProductsChange(items) as? CartUpdateOperation.Success)?.cartItems
}
