/*
 * Reports the current app id by reading ConfigDataSource.appId on every call.
 */
package co.belvirex.app.utils.repositories.appswitch

import co.belvirex.app.utils.dataSources.parse.ConfigDataSource

object AppSwitchRepository : AppSwitchRepositoryInterface {
    override fun getCurrentAppId(): String = ConfigDataSource.appId
}
