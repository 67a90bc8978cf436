package co.belvirex.app.utils.strategyPatterns

import co.belvirex.app.utils.adapterPatterns.cancellableRequest.CancellableRequest

/**
 * The request handed to callers: cancelling it cancels the adapted request, and it stays
 * cancelled even when the adapted request has already finished, so late results can be dropped.
 */
class CancellableRequestStrategy(private val adapter: CancellableRequest) : CancellableRequest {

    @Volatile
    private var cancelled = false

    override val isCancelled: Boolean
        get() = cancelled || adapter.isCancelled

    override fun cancel() {
        cancelled = true
        adapter.cancel()
    }
}
