package co.belvirex.app.utils.repositories.recharge

import co.belvirex.app.models.settings.integrations.Integration
import co.belvirex.app.utils.enums.IntegrationsValues

/**
 * Recharge subscriptions. init() takes the enabled integration's settings for the session.
 */
object RechargeRepository {
    var integration: Integration? = null
        private set

    fun isEnabled(): Boolean = IntegrationsValues.getIntegrationIfEnabled(IntegrationsValues.RECHARGE) != null

    fun init() {
        integration = IntegrationsValues.getIntegrationIfEnabled(IntegrationsValues.RECHARGE)
    }
}
