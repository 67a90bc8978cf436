package co.belvirex.app.utils.dataSources.referfriend

import co.belvirex.app.BelvirexBaseApplication
import co.belvirex.app.utils.enums.IntegrationsValues

/**
 * Refer-a-friend through Talkable, on when the Talkable integration is enabled.
 */
object TalkableDataSource : ReferFriendDataSource {
    override fun isEnabled(): Boolean =
        IntegrationsValues.getIntegrationIfEnabled(IntegrationsValues.TALKABLE) != null

    override fun setup() {
        BelvirexBaseApplication.getInstance().setupTalkable()
    }
}
