package co.belvirex.app.utils.helpers

import co.belvirex.app.utils.sealeds.exceptions.AsyncException
import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/**
 * Enqueues the call. success gets the body of a 2xx answer; failure gets every other outcome: a
 * non-2xx answer as [HttpException], an empty body as [AsyncException.NullDataException], a
 * cancelled call as [AsyncException.CallCanceledException], or the transport error.
 */
fun <T> Call<T>.runService(success: ((T) -> Unit)? = null, failure: ((Throwable) -> Unit)? = null) {
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            val body = response.body()
            when {
                !response.isSuccessful -> failure?.invoke(HttpException(response))
                body == null -> failure?.invoke(AsyncException.NullDataException("Empty response body from ${call.request().url()}"))
                else -> success?.invoke(body)
            }
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            failure?.invoke(if (call.isCanceled) AsyncException.CallCanceledException else t)
        }
    })
}
