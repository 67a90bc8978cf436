/*
 * Holds Algolia settings that anyone can read but only init sets; they stay null until init runs,
 * or when there is no integration.
 */
package co.belvirex.app.utils.repositories.algoliainitializer

import co.belvirex.app.utils.dataSources.sort.algolia.algoliainitializer.AlgoliaInitializerDataSource

/**
 * Algolia search settings, taken from the enabled Algolia integration by init().
 */
object AlgoliaInitializerRepository {
    var applicationId: String? = null
        private set
    var apiKey: String? = null
        private set
    var indexName: String? = null
        private set

    fun init() {
        // Read on every init; a later init overwrites all three fields, back to null when the
        // integration is gone.
        val integration = AlgoliaInitializerDataSource.integration
        applicationId = integration?.getFieldAsString("applicationId")
        apiKey = integration?.key
        indexName = integration?.getFieldAsString("indexName")
    }
}
