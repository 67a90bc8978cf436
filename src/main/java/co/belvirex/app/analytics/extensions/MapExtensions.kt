package co.belvirex.app.analytics.extensions

/**
 * The entries with a value, each value as its string.
 */
fun Map<String, Any?>.asMapOfStrings(): Map<String, String> =
    entries.mapNotNull { (key, value) -> value?.let { key to it.toString() } }.toMap()
