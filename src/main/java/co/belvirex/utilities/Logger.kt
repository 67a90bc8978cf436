package co.belvirex.utilities

import android.util.Log

object Logger : LogInterface {

    /**
     * Tag of any object: its simple class name (the object's own name for Kotlin objects).
     */
    val Any.TAG: String
        get() = javaClass.simpleName.ifEmpty { javaClass.name.substringAfterLast('.') }

    override fun logError(tag: String, message: String?, throwable: Throwable?) {
        Log.e(tag, message.orEmpty(), throwable)
    }

    override fun logWarning(tag: String, message: String) {
        Log.w(tag, message)
    }

    override fun logDebug(tag: String, message: String) {
        Log.d(tag, message)
    }
}
