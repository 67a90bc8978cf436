/*
 * Routes the user away from the splash screen based on events from SplashViewModel. It attaches
 * observers before calling init, so the view model's startup outcome arrives as one-shot events.
 * Those events open main or onboarding with the view model's next-screen map copied into the
 * intent, show a no-internet toast, or record an app open.
 */
package co.belvirex.app.modules.splash

import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import co.belvirex.app.R
import co.belvirex.app.utils.extensions.setupObserver
import co.belvirex.app.utils.extensions.setupSingleEventObserver
import co.belvirex.utilities.Logger
import co.belvirex.utilities.enums.AddressableActivities
import com.talkable.sdk.Talkable

class SplashActivity : AppCompatActivity() {

    // ViewModel
    private val viewModel: SplashViewModel by lazy {
        ViewModelProvider(this).get(SplashViewModel::class.java)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Observers are attached before init starts the startup work that raises these events.
        setupObservers()

        viewModel.init(intent)
    }

    private fun setupObservers() {
        setupObserver(viewModel.startMainSingleEvent to ::startMain)
        setupObserver(viewModel.noInternetSingleEvent to ::noInternetToast)
        setupSingleEventObserver(viewModel.openTalkableTrackLiveData to ::talkableObserver)
        setupObserver(viewModel.startOnboardingSingleEvent to ::startOnboarding)
    }

    private fun noInternetToast(ex: Throwable) {
        // When the exception has no message, the log falls back to the exception's string form.
        Logger.logWarning("queryApplication", ex.message ?: "Error while calling queryApplication: $ex")
        Toast.makeText(this, R.string.no_internet, Toast.LENGTH_LONG).show()
    }

    private fun startMain(data: HashMap<String, String>) {
        startWithBlocksData(
            AddressableActivities.MAIN_ACTIVITY.getIntentFor(packageName).apply {
                // If the main activity already exists in the task, CLEAR_TOP removes the
                // activities above it and SINGLE_TOP delivers this intent to that existing
                // instance instead of creating a new one.
                flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
            },
            data
        )
    }

    private fun startOnboarding(data: HashMap<String, String>) {
        startWithBlocksData(
            AddressableActivities.ONBOARDING_ACTIVITY.getIntentFor(packageName),
            data,
        )
    }

    /**
     * Each map entry becomes a string extra, and an empty map gives a plain intent. Finishing
     * afterwards removes the splash, so Back never returns to it.
     */
    private fun startWithBlocksData(intent: Intent, data: HashMap<String, String>) {
        data.keys.forEach {
            intent.putExtra(it, data[it])
        }
        startActivity(intent)
        finish()
    }

    private fun talkableObserver() {
        Talkable.trackAppOpen(this)
    }
}
