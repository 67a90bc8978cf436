/*
 * Keeps the signed-in shopper's session. The token and email are persisted through
 * PreferencesHelper, and the last fetched Storefront.Customer is held in memory. Sign-up, sign-in
 * and fetch calls go to UserDataSource, and each success path hands the customer to updateUser or
 * updateUserSuspending. Those store it and, when a Recharge, loyalty or Swym integration is
 * enabled, identify the user with BelvirexUserRepository. Fetches read the stored token, so
 * authenticateUser must have saved one first.
 */
package co.belvirex.app.utils.repositories.user

import co.belvirex.app.models.user.UserToken
import co.belvirex.app.models.user.isExpired
import co.belvirex.app.utils.analytics.AnalyticsHelper
import co.belvirex.app.utils.dataSources.shopify.user.UserDataSource
import co.belvirex.app.utils.dataSources.swym.SwymListDataSource
import co.belvirex.app.utils.enums.IntegrationsValues
import co.belvirex.app.utils.extensions.orFalse
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.SingleLiveEvent
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import co.belvirex.app.utils.repositories.recharge.RechargeRepository
import co.belvirex.app.utils.repositories.tapcartuser.BelvirexUserRepository
import co.belvirex.app.utils.sealeds.exceptions.AuthenticationException

import com.shopify.buy3.Storefront

/**
 * Repository data user model
 *
 */
object UserRepository : UserRepositoryInterface {

    /**
     * Fires after each successful createCustomer, once the user and creation time are stored.
     */
    override val accountCreatedLiveEvent = SingleLiveEvent<Unit>()

    override var userToken: UserToken?
        get() = PreferencesHelper.instance.userToken
        set(value) {
            PreferencesHelper.instance.userToken = value
        }

    /**
     * A blank stored email reads back as null, so callers only need a null check.
     */
    override var userEmail: String?
        get() = PreferencesHelper.instance.userEmail.takeIf { !it.isNullOrBlank() }
        set(value) {
            PreferencesHelper.instance.userEmail = value
        }

    /**
     * Held in memory only and never persisted; the suspending fetchUser sets it to null when its
     * fetch fails.
     */
    var user: Storefront.Customer? = null

    override fun resetUserPassword(
        email: String,
        success: () -> Unit,
        failure: (String) -> Unit
    ) {
        UserDataSource.resetPassword(email, success, failure)
    }

    /**
     * Depends only on the stored token's expiry, so the in-memory user plays no part.
     */
    override fun isUserLoggedIn(): Boolean =
        !userToken.isExpired

    override fun createCustomer(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
        success: (customer: Storefront.Customer) -> Unit,
        failure: (error: Exception) -> Unit
    ) {
        UserDataSource.createCustomer(
            firstName,
            lastName,
            email,
            password,
            { customer ->
                updateUser(customer)
                // These steps run before the success callback. No token is stored on sign-up, so
                // the login state stays as it was until authenticateUser.
                AnalyticsHelper.newInstance().logCreateAccount()
                PreferencesHelper.instance.userAccountCreationTime = System.currentTimeMillis()
                accountCreatedLiveEvent.postCall()
                success(customer)
            },
            { error -> failure(error) }
        )
    }

    override fun authenticateUser(
        email: String,
        password: String,
        success: (customer: Storefront.Customer) -> Unit,
        failure: (error: Exception) -> Unit
    ) {
        UserDataSource.authenticateUser(
            email,
            password,
            { token, customer ->
                userToken = token
                // Token and email are saved before the null check, so a UserSessionException
                // failure still leaves them stored.
                userEmail = email
                if (customer != null) {
                    updateUser(customer)
                    success(customer)
                } else {
                    failure(AuthenticationException.UserSessionException())
                }
            },
            { error -> failure(error) }
        )
    }

    override fun getUser(success: (user: Storefront.Customer) -> Unit, failure: ((error: Exception) -> Unit)?) {
        fetchUser(success, failure)
    }

    /**
     * Unlike the callback form, a missing token or a failed fetch yields null instead of reaching
     * a failure callback.
     */
    override suspend fun getUser() = fetchUser()

    override fun getUserId(action: (userId: String?) -> Unit, failure: ((error: Exception) -> Unit)?) {
        // An expired session answers null at once without a network call; a failed fetch goes to
        // failure instead.
        if (userToken.isExpired) {
            action(null)
        } else {
            fetchUser({ customer -> action(customer.id?.toString()) }, failure)
        }
    }

    /**
     * Wraps the callback form as a suspend call, so an expired session resumes with null.
     */
    override suspend fun getUserId(): String? =
        SuspendAsyncHelper.runAsSuspendAsync { success, failure -> getUserId(success, failure) }

    override fun getUserEmail(action: (userEmail: String?) -> Unit, failure: ((error: Exception) -> Unit)?) {
        if (userToken.isExpired) {
            action(null)
        } else {
            fetchUser({ customer -> action(customer.email) }, failure)
        }
    }

    override fun getUserOrders(success: (List<Storefront.Order>?) -> Unit, failure: (Exception) -> Unit) {
        val token = userToken?.token
        when {
            // Expired and missing tokens both report success(null), so "signed out" and "no
            // orders" look alike to callers.
            userToken.isExpired || token.isNullOrBlank() -> success(null)
            else -> UserDataSource.fetchOrders(token, success, failure)
        }
    }

    /**
     * The token stays in preferences, so isUserLoggedIn can still return true after clear.
     */
    override fun clear() {
        user = null
        userEmail = null
    }

    override fun needsJWT(): Boolean {
        // Example: logged in, with Swym enabled and getAuthToken empty, gives true. Once
        // getAuthToken returns a non-empty value, the result is false.
        return isUserLoggedIn() && isUserIdentificationRequired() && BelvirexUserRepository.getAuthToken().isNullOrEmpty()
    }

    /**
     * Stores the user and, when an integration requires it, starts identifying the user
     * with BelvirexUserRepository without waiting for the result.
     */
    internal fun updateUser(newUser: Storefront.Customer?) {
        user = newUser

        // Identification starts without waiting, so callers may see the user before
        // BelvirexUserRepository has an auth token.
        if (newUser != null && isUserIdentificationRequired()) {
            BelvirexUserRepository.identifyUser(null, null)
        }
    }

    /**
     * Stores the user and, when an integration requires it, waits until the user
     * has been identified with BelvirexUserRepository.
     */
    internal suspend fun updateUserSuspending(newUser: Storefront.Customer?) {
        user = newUser

        if (newUser != null && isUserIdentificationRequired()) {
            // Suspends until identifyUser returns, so callers of the suspending fetchUser continue
            // only after identification.
            BelvirexUserRepository.identifyUser()
        }
    }

    private fun isUserIdentificationRequired(): Boolean {
        // Any one enabled integration is enough to require identification.
        return RechargeRepository.isEnabled() || IntegrationsValues.getLoyaltyIntegration()?.enabled.orFalse() || SwymListDataSource.isEnabled
    }

    internal suspend fun fetchUser(): Storefront.Customer? {
        val token = userToken?.token
        var user: Storefront.Customer? = null

        // Expiry is not checked here, so an expired but present token is still sent.
        if (token != null) {
            try {
                // Any exception from the fetch is swallowed and leaves user null.
                user = SuspendAsyncHelper.runAsSuspendAsync { success, failure ->
                    UserDataSource.fetchCustomer(token, success, failure)
                }
            } catch (ignore: Exception) {}
        }

        // Runs even after a failed fetch, so a failure clears the cached user.
        updateUserSuspending(user)

        return user
    }

    private fun fetchUser(
        success: (user: Storefront.Customer) -> Unit,
        failure: ((error: Exception) -> Unit)? = null
    ) {
        val token = userToken?.token

        // A failed fetch here leaves the cached user untouched, unlike the suspending version.
        if (token != null) {
            UserDataSource.fetchCustomer(
                token,
                { customer ->
                    updateUser(customer)
                    success(customer)
                },
                { error -> failure?.invoke(error) }
            )
        } else {
            // When failure is null, a missing token produces no callback at all.
            failure?.invoke(AuthenticationException.UserSessionException())
        }

    }

}
