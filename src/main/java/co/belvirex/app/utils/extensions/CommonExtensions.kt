package co.belvirex.app.utils.extensions

import android.content.Intent
import android.graphics.Color
import java.io.Serializable
import java.math.BigDecimal

fun <T> MutableList<T>.addAsFirst(item: T) = add(0, item)

/**
 * Parses "#RRGGBB", "#AARRGGBB" or the same without "#", or a colour name; null when invalid.
 */
fun String.getAsColor(): Int? {
    val color = trim()
    if (color.isEmpty()) return null
    return try {
        Color.parseColor(color)
    } catch (e: IllegalArgumentException) {
        try {
            Color.parseColor("#$color")
        } catch (e: IllegalArgumentException) {
            null
        }
    }
}

fun String?.getIfNotBlank(fallback: () -> String): String = if (isNullOrBlank()) fallback() else this

fun Any?.isNotNull(): Boolean = this != null

fun Boolean?.orFalse(): Boolean = this ?: false

fun Int?.orZero(): Int = this ?: 0

fun Double?.orZero(): Double = this ?: 0.0

fun BigDecimal?.orZero(): BigDecimal = this ?: BigDecimal.ZERO

/**
 * Puts value when it is not null, then runs onPut.
 */
fun Intent.safePutSerializable(key: String, value: Serializable?, onPut: () -> Unit) {
    if (value == null) return
    putExtra(key, value)
    onPut()
}
