package co.belvirex.app.utils.pokos

import java.io.Serializable

/**
 * A product metafield to request, by namespace and key.
 */
data class Metafield(val namespace: String, val key: String) : Serializable
