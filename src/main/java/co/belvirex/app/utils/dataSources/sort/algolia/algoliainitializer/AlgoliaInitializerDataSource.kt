/*
 * Reports whether the Algolia integration is enabled, reading it from IntegrationsValues on every
 * access instead of storing it.
 */
package co.belvirex.app.utils.dataSources.sort.algolia.algoliainitializer

import co.belvirex.app.models.settings.integrations.Integration
import co.belvirex.app.utils.enums.IntegrationsValues

object AlgoliaInitializerDataSource {
    /** The enabled Algolia integration, or null. */
    val integration: Integration?
        get() = IntegrationsValues.getIntegrationIfEnabled(IntegrationsValues.ALGOLIA)

    fun isAlgoliaEnabled(): Boolean = integration != null
}
