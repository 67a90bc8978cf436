package co.belvirex.app.utils.pokos

/**
 * An error whose message is meant for the user (for example a checkout the shop refuses).
 */
class UserException(override val message: String, override val cause: Throwable? = null) : Exception(message, cause)
