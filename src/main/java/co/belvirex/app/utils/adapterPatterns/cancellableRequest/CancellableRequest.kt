package co.belvirex.app.utils.adapterPatterns.cancellableRequest

/**
 * A running request that its caller may cancel.
 */
interface CancellableRequest {
    val isCancelled: Boolean
    fun cancel()
}
