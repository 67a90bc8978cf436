/*
 * Sends the customer's email, customer id, app id and device id to a backend cloud function, then
 * stores the token it returns in preferences. Both identifyUser overloads go through
 * identifyOrLog, which turns any failure other than cancellation into a logged null. The
 * fire-and-forget overload runs on a shared IO scope, and clear() cancels that scope's work before
 * wiping the token.
 */
package co.belvirex.app.utils.repositories.tapcartuser

import co.belvirex.app.utils.dataSources.parse.ConfigDataSource
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.PreferencesHelperInterface
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.sealeds.exceptions.AuthenticationException
import co.belvirex.utilities.Logger
import com.parse.ParseCloud
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Identifies the signed-in Shopify customer to the app's backend (cloud function
 * "mobile_identifyUser") and keeps the auth token it returns, which backend services such as Swym
 * need.
 */
object BelvirexUserRepository {

    private const val IDENTIFY_FUNCTION = "mobile_identifyUser"

    private val preferencesHelper: PreferencesHelperInterface
        get() = PreferencesHelper.instance

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later identifications
     * still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * A blank stored token counts as no token.
     */
    fun getAuthToken(): String? = preferencesHelper.belvirexAuthToken?.takeIf { it.isNotBlank() }

    /**
     * Starts the identification without waiting; null arguments are taken from the signed-in
     * customer. A failure is only logged.
     */
    fun identifyUser(email: String?, customerId: String?) {
        scope.launch { identifyOrLog(email, customerId) }
    }

    /** Identifies the signed-in customer; returns the new auth token, or null (logged) on failure. */
    suspend fun identifyUser(): String? = identifyOrLog(null, null)

    fun clear() {
        // Cancelling first means a launched identification still waiting on the backend ends at
        // its withContext with a CancellationException instead of storing a token.
        scope.coroutineContext.cancelChildren()
        preferencesHelper.belvirexAuthToken = null
    }

    private suspend fun identifyOrLog(email: String?, customerId: String?): String? =
        try {
            identify(email, customerId)
        } catch (e: CancellationException) {
            // Rethrown so coroutine cancellation propagates instead of being logged as a failure.
            throw e
        } catch (e: Exception) {
            Logger.logError("BelvirexUserRepository", e.message, e)
            null
        }

    private suspend fun identify(email: String?, customerId: String?): String {
        val customer = UserRepository.user
        // Explicit arguments win over the signed-in customer's values, and the email falls back
        // further to UserRepository.userEmail. Entries with null values are dropped before the
        // call.
        val params = mapOf(
            "appId" to ConfigDataSource.appId,
            "email" to (email ?: customer?.email ?: UserRepository.userEmail),
            "customerId" to (customerId ?: customer?.id?.toString()),
            "deviceId" to preferencesHelper.uuid?.takeIf { it.isNotBlank() },
        ).filterValues { it != null }
        // Without an email or a customer id there is nothing to identify; appId and deviceId alone
        // are not enough.
        if ("email" !in params && "customerId" !in params) throw AuthenticationException.IdentifyUserException()

        val result = withContext(Dispatchers.IO) { ParseCloud.callFunction<Any?>(IDENTIFY_FUNCTION, params) }
        // The function may answer with the token itself or with a map holding it under "token".
        // Anything else yields null and fails below.
        val token = when (result) {
            is String -> result
            is Map<*, *> -> result["token"] as? String
            else -> null
        }
        if (token.isNullOrBlank()) throw AuthenticationException.IdentifyUserException()

        preferencesHelper.belvirexAuthToken = token
        preferencesHelper.hasIdentifiedUserToDevice = true
        return token
    }
}
