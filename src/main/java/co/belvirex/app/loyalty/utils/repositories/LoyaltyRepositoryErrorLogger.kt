package co.belvirex.app.loyalty.utils.repositories

import co.belvirex.utilities.Logger

/**
 * Logs repository errors under the "LoyaltyRepository" tag.
 */
internal object LoyaltyRepositoryErrorLogger: (Exception) -> Unit {

    override fun invoke(it: Exception) {
        // A null exception message is logged as an empty string.
        Logger.logError("LoyaltyRepository", it.message.orEmpty(), it)
    }

}
