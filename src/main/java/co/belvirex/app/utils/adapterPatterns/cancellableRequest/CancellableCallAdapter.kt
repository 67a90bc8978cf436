/*
 * Wraps a Retrofit Call so that callers can cancel it, or check whether it was cancelled, through
 * CancellableRequest.
 */
package co.belvirex.app.utils.adapterPatterns.cancellableRequest

import retrofit2.Call

/**
 * Adapts a Retrofit call to [CancellableRequest].
 */
class CancellableCallAdapter(private val call: Call<*>) : CancellableRequest {

    override val isCancelled: Boolean
        get() = call.isCanceled

    override fun cancel() {
        call.cancel()
    }
}
