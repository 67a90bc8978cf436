package co.belvirex.app.utils.helpers

import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

object HmacSHA256Helper {

    private const val ALGORITHM = "HmacSHA256"

    /**
     * Lowercase hex HMAC-SHA256 of data under key, or null when the key cannot be used.
     */
    fun encode(key: String, data: String): String? = try {
        val mac = Mac.getInstance(ALGORITHM)
        mac.init(SecretKeySpec(key.toByteArray(Charsets.UTF_8), ALGORITHM))
        mac.doFinal(data.toByteArray(Charsets.UTF_8)).toHex()
    } catch (e: Exception) {
        null
    }
}

internal fun ByteArray.toHex(): String = joinToString("") { "%02x".format(it) }
