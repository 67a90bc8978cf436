package co.belvirex.app.utils.helpers

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

object Md5Helper {

    /**
     * Lowercase hex MD5 of the UTF-8 bytes of s (32 characters), or null without MD5 support.
     */
    fun getMD5HashString(s: String): String? = try {
        MessageDigest.getInstance("MD5").digest(s.toByteArray(Charsets.UTF_8)).toHex()
    } catch (e: NoSuchAlgorithmException) {
        null
    }
}
