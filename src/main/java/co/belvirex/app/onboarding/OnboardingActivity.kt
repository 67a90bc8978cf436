/*
 * Shows the onboarding screen. It has a background image whose URL comes from the view model, and
 * buttons that open user authentication in login or sign-up mode or skip to the main screen.
 * Authentication is started for a result with request code 44. Only an OK result for that code
 * moves on to the main screen. The main screen gets this activity's extras, and then this activity
 * finishes.
 */
package co.belvirex.app.onboarding

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import co.belvirex.app.onboarding.databinding.ActivityOnboardingBinding
import co.belvirex.app.utils.extensions.gone
import co.belvirex.app.utils.extensions.setSafeOnClickListener
import co.belvirex.app.utils.extensions.setUrlWithListenerNoPlaceholder
import co.belvirex.app.utils.extensions.setupObserver
import co.belvirex.app.utils.extensions.visible
import co.belvirex.utilities.enums.AddressableActivities

class OnboardingActivity : AppCompatActivity() {
    private lateinit var binding: ActivityOnboardingBinding
    /**
     * ViewModelProvider keeps the same view model across configuration changes, so the image URL
     * LiveData is not created again on rotation.
     */
    private val viewModel by lazy {
       ViewModelProvider(this).get(OnboardingViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityOnboardingBinding.inflate(layoutInflater)
        setContentView(binding.root)

        // Both of these calls use binding, so they must run after it is assigned above.
        setupObservers()
        setupView()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A cancelled or failed authentication leaves the user on onboarding, where they can try
        // again or skip.
        if (resultCode != Activity.RESULT_OK) return

        when (requestCode) {
            // request code used when starting the user authentication screen
            44 -> {
                startMain()
            }
        }
    }

    private fun setupObservers() {
        setupObserver(
            viewModel.bgImgUrlLiveData to ::loadBgImg
        )
    }

    private fun loadBgImg(url: String) {
        // The indicator is shown before the load starts and is hidden only when the image call
        // invokes its listener.
        binding.progressIndicator.visible()
        binding.imageView.setUrlWithListenerNoPlaceholder(url) { binding.progressIndicator.gone() }
    }

    private fun setupView() {
        binding.loginButton.setSafeOnClickListener {
            startLogin()
        }

        binding.createAccountButton.setSafeOnClickListener {
            startLogin(true)
        }

        binding.skipLabel.setSafeOnClickListener {
            startMain()
        }
    }

    /**
     * Login and create account both pass through here. The only difference is the isSignUp extra,
     * which is false by default.
     */
    private fun startLogin(isSignUp: Boolean = false) {
        val intent = AddressableActivities.USER_AUTHENTICATION_ACTIVITY.getIntentFor(packageName)
        intent.putExtra("isSignUp", isSignUp)
        startActivityForResult(intent, 44)
    }

    private fun startMain() {
        val intent = AddressableActivities.MAIN_ACTIVITY.getIntentFor(packageName)
        // Copies the extras that launched onboarding, so the main screen gets the same input.
        intent.putExtras(this.intent)
        // CLEAR_TOP with SINGLE_TOP reuses an existing main activity in the task instead of
        // stacking a second one.
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
        startActivity(intent)
        // Finishing takes onboarding off the back stack, so pressing Back from the main screen
        // does not come back here.
        finish()
    }
}
