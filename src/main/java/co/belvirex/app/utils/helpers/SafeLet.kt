package co.belvirex.app.utils.helpers

/**
 * Runs the block only when every argument is non-null, and returns null otherwise.
 */
inline fun <A : Any, B : Any, R> safeLet(a: A?, b: B?, block: (A, B) -> R): R? =
    if (a != null && b != null) block(a, b) else null

/**
 * Like [safeLet]; inline, so the block may call suspend functions.
 */
inline fun <A : Any, B : Any, C : Any, R> suspendingSafeLet(a: A?, b: B?, c: C?, block: (A, B, C) -> R): R? =
    if (a != null && b != null && c != null) block(a, b, c) else null

inline fun <A : Any, B : Any, C : Any, D : Any, R> suspendingSafeLet(
    a: A?,
    b: B?,
    c: C?,
    d: D?,
    block: (A, B, C, D) -> R
): R? = if (a != null && b != null && c != null && d != null) block(a, b, c, d) else null
