/*
 * A refer-a-friend integration: whether it is on, plus a setup call.
 */
package co.belvirex.app.utils.dataSources.referfriend

interface ReferFriendDataSource {
    fun isEnabled(): Boolean

    fun setup()
}
