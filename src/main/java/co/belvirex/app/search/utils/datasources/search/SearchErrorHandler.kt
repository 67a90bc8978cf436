package co.belvirex.app.search.utils.datasources.search

/**
 * Hands a failed search to the caller's error callback, if any.
 */
class SearchErrorHandler(private val error: ((Throwable) -> Unit)?) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        error?.invoke(throwable)
    }
}
