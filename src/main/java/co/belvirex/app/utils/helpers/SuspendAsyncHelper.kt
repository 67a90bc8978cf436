package co.belvirex.app.utils.helpers

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

object SuspendAsyncHelper {

    /**
     * Runs a callback-style request and suspends until it calls success or failure. Only the first
     * callback counts; later ones (and any after cancellation) are ignored.
     */
    suspend fun <T> runAsSuspendAsync(
        block: (success: (T) -> Unit, failure: (Throwable) -> Unit) -> Unit
    ): T = suspendCancellableCoroutine { continuation ->
        block(
            { result -> if (continuation.isActive) continuation.resume(result) },
            { error -> if (continuation.isActive) continuation.resumeWithException(error) }
        )
    }
}
