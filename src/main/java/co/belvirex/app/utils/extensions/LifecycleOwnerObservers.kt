package co.belvirex.app.utils.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

/**
 * Observes liveData with this owner; null values are not handed on.
 * Usage: `setupObserver(viewModel.data to ::onData)`.
 */
fun <T> LifecycleOwner.setupObserver(observer: Pair<LiveData<T>, (T) -> Unit>) {
    val (liveData, handler) = observer
    liveData.observe(this) { value -> value?.let(handler) }
}

/**
 * Observes an event LiveData with this owner; the handler ignores the value.
 */
fun <T> LifecycleOwner.setupSingleEventObserver(observer: Pair<LiveData<T>, () -> Unit>) {
    val (liveData, handler) = observer
    liveData.observe(this) { handler() }
}
