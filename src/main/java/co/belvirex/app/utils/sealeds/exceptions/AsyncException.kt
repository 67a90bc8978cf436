/*
 * Sealed set of failures for asynchronous work: two singleton cases carry no detail, and two
 * classes carry a message.
 */
package co.belvirex.app.utils.sealeds.exceptions

sealed class AsyncException : Exception() {
    object CallCanceledException : AsyncException()
    object MultipleExceptionsException : AsyncException()
    class FetchFailedException(override val message: String) : AsyncException()
    class NullDataException(override val message: String) : AsyncException()
}
