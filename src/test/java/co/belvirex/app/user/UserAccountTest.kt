/*
 * Robolectric tests of UserRepository account creation, sign-in, password reset and signed-out
 * answers, of the token that BelvirexUserRepository obtains after sign-in, and of preferences kept
 * per app id across logout. call blocks on a callback-style call until it succeeds, and fails
 * returns the caught exception or null. setUp starts the app and clears the user token,
 * UserRepository and BelvirexUserRepository, so that every test begins signed out.
 */
package co.belvirex.app.user

import co.belvirex.app.awaitMain
import co.belvirex.app.backend
import co.belvirex.app.idleUntil
import co.belvirex.app.models.user.UserToken
import co.belvirex.app.startApp
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.SuspendAsyncHelper
import co.belvirex.app.utils.pokos.UserException
import co.belvirex.app.utils.repositories.tapcartuser.BelvirexUserRepository
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.sealeds.exceptions.AuthenticationException
import com.shopify.buy3.Storefront
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UserAccountTest {
    /**
     * This is the repository object itself, so its state carries between tests and setUp has to
     * clear it.
     */
    private val users = UserRepository
    private val jane = "jane@shop.example"

    private fun <T> call(block: (s: (T) -> Unit, f: (Throwable) -> Unit) -> Unit): T = awaitMain { SuspendAsyncHelper.runAsSuspendAsync(block) }
    private fun fails(block: (s: (Any?) -> Unit, f: (Throwable) -> Unit) -> Unit) = runCatching { call(block) }.exceptionOrNull()
    private fun signIn(email: String = jane, password: String = "Secret123!") =
        call<Storefront.Customer> { s, f -> users.authenticateUser(email, password, s, f) }

    @Before fun setUp() {
        startApp(); users.userToken = null; users.clear(); BelvirexUserRepository.clear()
    }

    @Test
    fun createdAccountSignsInWithItsPassword() {
        // observeForever may deliver a current value at once, so created is reset after
        // subscribing and only the event from createCustomer is counted.
        var created = 0
        users.accountCreatedLiveEvent.observeForever { created++ }
        created = 0
        // nanoTime makes the email differ from any account created before, so creation does not
        // clash with an existing customer.
        val email = "ann${System.nanoTime()}@mail.example"
        call<Storefront.Customer> { s, f -> users.createCustomer("Ann", "Lee", email, "Pass1234!", s, f) }
        idleUntil { created == 1 }
        val customer = signIn(email, "Pass1234!")
        assertEquals(email, customer.email)
        // Sign-in caches the very customer object it returns.
        assertSame(customer, users.user)
        assertEquals(email, users.userEmail)
        assertTrue(users.isUserLoggedIn())
        assertEquals(customer.id.toString(), call<String?> { s, f -> users.getUserId(s, f) })
    }

    @Test
    fun wrongPasswordResetAndSignedOutAnswers() {
        assertTrue(fails { s, f -> users.authenticateUser(jane, "wrong", s, f) } is UserException)
        // The reset callbacks are adapted to call's pair, with the error value wrapped in an
        // Exception.
        call<Unit> { s, f -> users.resetUserPassword(jane, { s(Unit) }, { f(Exception(it)) }) }
        assertTrue(jane in backend().recoveryEmails)
        assertEquals("Could not find customer", fails { s, f -> users.resetUserPassword("nobody@mail.example", { s(Unit) }, { f(Exception(it)) }) }?.message)
        // Without a token, getUser fails with UserSessionException instead of answering null.
        assertTrue(fails { s, f -> users.getUser(s, f) } is AuthenticationException.UserSessionException)
        // A token whose second value is 1 does not count as logged in.
        users.userToken = UserToken("expired", 1L)
        assertFalse(users.isUserLoggedIn())
        // With that token, id, email and orders all answer null rather than failing.
        assertEquals(listOf(null, null, null), listOf(call<String?> { s, f -> users.getUserId(s, f) },
            call<String?> { s, f -> users.getUserEmail(s, f) }, call<List<Storefront.Order>?> { s, f -> users.getUserOrders(s, f) }))
        assertFalse(users.needsJWT())
    }

    @Test
    fun signedInCustomerHasOrdersAndIsIdentifiedForSwym() {
        signIn()
        val order = call<List<Storefront.Order>?> { s, f -> users.getUserOrders(s, f) }!!.single()
        assertEquals(listOf(1001, 2), listOf(order.orderNumber, order.lineItems.edges.size))
        // Sign-in starts the identification that sets the auth token asynchronously, so the test
        // waits for it before checking needsJWT.
        idleUntil { BelvirexUserRepository.getAuthToken() != null }
        assertFalse(users.needsJWT())
        BelvirexUserRepository.clear()
        assertTrue(users.needsJWT())
        // identifyUser returns the token that it stores, and once it is set a JWT is no longer
        // needed.
        assertEquals(awaitMain { BelvirexUserRepository.identifyUser() }, BelvirexUserRepository.getAuthToken())
        assertFalse(users.needsJWT())
    }

    @Test
    fun preferencesArePerAppIdAndLogoutKeepsOnlyItsValues() {
        val p = PreferencesHelper.instance
        signIn()
        idleUntil { BelvirexUserRepository.getAuthToken() != null }
        // Changing the appId property switches preferences to another app's store, where no email
        // is saved. Calling backend() brings back the original store, as the returned email shows.
        System.setProperty("belvirex.appId", "OtherApp")
        assertEquals("", p.userEmail)
        backend()
        assertEquals(jane, p.userEmail)
        p.uuid = "u1"; p.isFirstLaunch = false; p.isSailthruEnabled = true; p.hasMadeFirstPurchase = true
        p.unclaimedRewardsJsons = mapOf("r" to listOf("{}")); p.currency = "EUR"
        p.logout()
        // Logout keeps the app id, uuid, launch, purchase and identification flags and the
        // unclaimed rewards. It clears the token, email, currency, auth token and cached user.
        assertEquals(listOf<Any?>("WrtfFKDUNp", "u1", false, true, mapOf("r" to listOf("{}")), true, true),
            listOf(p.appId, p.uuid, p.isFirstLaunch, p.isSailthruEnabled, p.unclaimedRewardsJsons, p.hasIdentifiedUserToDevice, p.hasMadeFirstPurchase))
        assertEquals(listOf<Any?>(null, "", "", null, null, false), listOf(p.userToken, p.userEmail, p.currency,
            BelvirexUserRepository.getAuthToken(), users.user, users.isUserLoggedIn()))
        // Logout leaves these flags as they are, so they are set back explicitly.
        p.isFirstLaunch = true; p.isSailthruEnabled = false; p.hasMadeFirstPurchase = false
    }
}
