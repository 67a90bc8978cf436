package co.belvirex.utilities

/**
 * Logging used by the app, so callers can be given another logger in tests.
 */
interface LogInterface {
    fun logError(tag: String, message: String?, throwable: Throwable? = null)
    fun logWarning(tag: String, message: String)
    fun logDebug(tag: String, message: String)
}
