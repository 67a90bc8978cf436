package co.belvirex.app.utils.listeners

import co.belvirex.utilities.LogInterface
import co.belvirex.utilities.Logger
import com.sailthru.mobile.sdk.SailthruMobile

/**
 * Sailthru SDK result handler: a failure is logged, a success needs nothing.
 */
class CarnivalHandlerListener(
    private val logger: LogInterface = Logger
) : SailthruMobile.SailthruMobileHandler<Void> {

    override fun onSuccess(value: Void?) = Unit

    override fun onFailure(error: Error) {
        logger.logError("CarnivalHandlerListener", error.message, error)
    }
}
