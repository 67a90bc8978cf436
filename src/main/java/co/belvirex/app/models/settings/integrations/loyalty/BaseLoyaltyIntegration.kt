package co.belvirex.app.models.settings.integrations.loyalty

import co.belvirex.app.models.settings.integrations.Integration

/**
 * A loyalty programme (Smile Enterprise, Swell or LoyaltyLion); Settings.getIntegrations maps
 * those names to this class.
 */
open class BaseLoyaltyIntegration : Integration()
