package co.belvirex.app.models.settings.integrations.promoengine

import co.belvirex.app.models.settings.integrations.Integration

/**
 * The promo engine. getFieldAsString("url") names the backend cloud function that applies the
 * promos to a cart.
 */
class PromoEngineIntegration : Integration()
