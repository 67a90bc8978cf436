package co.belvirex.utilities.extensions.strings

import android.util.Base64

/**
 * Base64 of the UTF-8 bytes, on one line.
 */
fun String.asBase64(): String = Base64.encodeToString(toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
