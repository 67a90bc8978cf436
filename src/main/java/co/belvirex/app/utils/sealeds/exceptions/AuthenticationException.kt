/*
 * Sealed set of authentication failures. Each case is a data class whose message defaults to a
 * fixed text, so two instances are equal when their messages match.
 */
package co.belvirex.app.utils.sealeds.exceptions

sealed class AuthenticationException : Exception() {
    data class UserSessionException(override val message: String = "User not logged in") : AuthenticationException()
    data class IdentifyCustomerException(override val message: String = "Unable to identify customer") : AuthenticationException()
    data class IdentifyUserException(override val message: String = "Failed to identify user to device") : AuthenticationException()
}
