/*
 * View visibility shortcuts, plus a click listener that drops repeated taps.
 */
package co.belvirex.app.utils.extensions

import android.os.SystemClock
import android.view.View

private const val SAFE_CLICK_INTERVAL_MS = 1000L

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}

fun View.setVisible(visible: Boolean) {
    if (visible) visible() else gone()
}

/**
 * Click listener that ignores clicks coming within one second of the last handled one.
 */
fun View.setSafeOnClickListener(onClick: (View) -> Unit) {
    // Each listener keeps its own last time, and null lets the first click through. A click
    // handled at 1000 ms drops a tap at 1800 ms and accepts one at 2000 ms.
    var lastClickTime: Long? = null
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        val last = lastClickTime
        if (last == null || now - last >= SAFE_CLICK_INTERVAL_MS) {
            lastClickTime = now
            onClick(view)
        }
    }
}
