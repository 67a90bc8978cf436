package co.belvirex.app.utils.helpers

import retrofit2.Call

/**
 * Same as [Call.runService], with the call as first argument (kept in its own file: both compile
 * to the same JVM signature).
 */
fun <T> runService(call: Call<T>, success: ((T) -> Unit)? = null, failure: ((Throwable) -> Unit)? = null) =
    call.runService(success, failure)
