package co.belvirex.app.utils.repositories.user

import co.belvirex.app.models.user.UserToken
import co.belvirex.app.utils.helpers.SingleLiveEvent

import com.shopify.buy3.Storefront

interface UserRepositoryInterface {

    /**
     * Fires once for each successful createCustomer.
     */
    val accountCreatedLiveEvent: SingleLiveEvent<Unit>
    var userToken: UserToken?
    var userEmail: String?

    fun resetUserPassword(email: String, success: () -> Unit, failure: (message: String) -> Unit)

    /**
     * Is user logged in boolean.
     *
     * @return true if there is a valid session; false otherwise.
     */
    fun isUserLoggedIn(): Boolean

    /**
     * Creates a customer.
     *
     * @param firstName the first name
     * @param lastName the last name
     * @param email the email
     * @param password the password
     * @param success the success callback
     * @param failure the failure callback
     */
    fun createCustomer(
        firstName: String,
        lastName: String,
        email: String,
        password: String,
        success: (customer: Storefront.Customer) -> Unit,
        failure: (error: Exception) -> Unit
    )

    /**
     * Authenticates the user.
     *
     * @param email the email
     * @param password the password
     * @param success the success callback
     * @param failure the failure callback
     */
    fun authenticateUser(
        email: String,
        password: String,
        success: (customer: Storefront.Customer) -> Unit,
        failure: (error: Exception) -> Unit
    )

    /**
     * Gets user.
     *
     * @param success the success callback
     * @param failure the failure callback
     */
    fun getUser(success: (user: Storefront.Customer) -> Unit, failure: ((error: Exception) -> Unit)? = null)

    /**
     * Returns null, not an exception, when there is no token or the fetch fails.
     */
    suspend fun getUser(): Storefront.Customer?

    /**
     * Gets user id.
     * @param action the callback to receive either the userId or null if not logged in.
     */
    fun getUserId(action: (userId: String?) -> Unit, failure: ((error: Exception) -> Unit)? = null)

    /**
     * Null when the session is expired.
     */
    suspend fun getUserId(): String?

    /**
     * Get the user's email
     *
     * @param action the callback to receive either the userEmail or null if not logged in.
     */
    fun getUserEmail(action: (userEmail: String?) -> Unit, failure: ((error: Exception) -> Unit)? = null)

    /**
     * Orders are null when there is no valid session; failure is only for fetch errors.
     */
    fun getUserOrders(
        success: (orders: List<Storefront.Order>?) -> Unit,
        failure: (error: Exception) -> Unit
    )

    /**
     * clear shared preferences for user's data.
     */
    fun clear()
    /**
     * Tells whether a logged-in user still has to get an auth token before an integration can use
     * it.
     */
    fun needsJWT(): Boolean
}
