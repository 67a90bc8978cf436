package co.belvirex.app.utils.extensions

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LiveData

// Kept apart from the LifecycleOwner extensions: the same JVM signatures would clash in one file.

/**
 * Observes liveData with the given owner; null values are not handed on.
 * Usage: `setupObserver(owner = this, viewModel.data to ::onData)`.
 */
fun <T> setupObserver(owner: LifecycleOwner, observer: Pair<LiveData<T>, (T) -> Unit>) {
    val (liveData, handler) = observer
    liveData.observe(owner) { value -> value?.let(handler) }
}

fun <T> setupSingleEventObserver(owner: LifecycleOwner, observer: Pair<LiveData<T>, () -> Unit>) {
    val (liveData, handler) = observer
    liveData.observe(owner) { handler() }
}
