/*
 * Tests OnboardingActivity started with a product id. The progress spinner shows while the image
 * loads. Login and sign-up open the same screen for a result, with different isSignUp flags. Only
 * a successful result, or a skip, moves on to the main screen, and the product id is kept.
 */
package co.belvirex.app.onboarding

import android.app.Activity
import android.content.Intent
import android.view.View
import co.belvirex.app.R
import co.belvirex.app.idleUntil
import co.belvirex.app.startApp
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OnboardingActivityTest {

    /**
     * Each call builds a fresh activity with product_id 1001.
     */
    private fun onboarding() = Robolectric.buildActivity(OnboardingActivity::class.java, Intent().putExtra("product_id", "1001")).setup().get()

    @Test
    fun showsTheImageThenLogsInSignsUpOrSkipsToMain() {
        val backend = startApp()
        val activity: OnboardingActivity
        val progress: View
        // the backend answers nothing, so the image cannot finish loading, until the spinner is seen
        synchronized(backend) {
            activity = onboarding()
            progress = activity.findViewById(R.id.progressIndicator)
            assertEquals(View.VISIBLE, progress.visibility)
        }
        // Once the monitor is released, the image can finish loading and the spinner hides.
        idleUntil { progress.visibility == View.GONE }

        activity.findViewById<View>(R.id.loginButton).performClick()
        val login = shadowOf(activity).nextStartedActivityForResult
        // Login is started for a result with request code 44, and a cancelled result keeps
        // onboarding open.
        assertEquals(44, login.requestCode)
        assertFalse(login.intent.getBooleanExtra("isSignUp", true))
        shadowOf(activity).receiveResult(login.intent, Activity.RESULT_CANCELED, null)
        assertFalse(activity.isFinishing)

        activity.findViewById<View>(R.id.createAccountButton).performClick()
        val signUp = shadowOf(activity).nextStartedActivityForResult
        assertTrue(signUp.intent.getBooleanExtra("isSignUp", false))
        // RESULT_OK from sign-up starts MainActivity with the product id and finishes onboarding.
        shadowOf(activity).receiveResult(signUp.intent, Activity.RESULT_OK, null)
        val main = shadowOf(activity).nextStartedActivity
        assertEquals("co.belvirex.app.main.MainActivity", main.component!!.className)
        assertEquals("1001", main.getStringExtra("product_id"))
        assertTrue(activity.isFinishing)

        val skipped = onboarding()
        skipped.findViewById<View>(R.id.skipLabel).performClick()
        // Skipping also finishes onboarding and forwards product_id to the next screen.
        assertTrue(skipped.isFinishing && shadowOf(skipped).nextStartedActivity.hasExtra("product_id"))
    }
}
