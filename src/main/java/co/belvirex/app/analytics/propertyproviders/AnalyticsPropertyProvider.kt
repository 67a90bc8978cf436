package co.belvirex.app.analytics.propertyproviders

import co.belvirex.app.utils.dataSources.parse.ConfigDataSource

/**
 * Adds the properties every event carries about the app.
 */
class AnalyticsPropertyProvider {

    fun buildAccountParams(parameters: Map<String, String>): Map<String, String> {
        val appId: String? = ConfigDataSource.appId
        return listOfNotNull(appId?.let { "app_id" to it }, "platform" to "android").toMap() + parameters
    }
}
