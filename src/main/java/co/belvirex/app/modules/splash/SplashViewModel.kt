/*
 * Decides where the app goes after the splash and performs the startup work first. init reads the
 * launch intent into deep-link and notification helpers, records the launch source and builds the
 * next-screen map. If the currency-change flag is set, it only reloads the cart; otherwise it runs
 * repository startup in viewModelScope and retries on failure before posting the no-internet
 * event. On success, startApplication sets up optional integrations, posts either the onboarding
 * or the main event with the map, and clears the first-launch flag.
 */
package co.belvirex.app.modules.splash

import android.content.Intent
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import co.belvirex.app.analytics.helpers.AppLauncherSourceHelper
import co.belvirex.app.analytics.helpers.AppLauncherSourceHelperInterface
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.BelvirexConfigurationInterface
import co.belvirex.app.utils.dataSources.referfriend.ReferFriendDataSource
import co.belvirex.app.utils.dataSources.referfriend.TalkableDataSource
import co.belvirex.app.utils.dataSources.sort.algolia.algoliainitializer.AlgoliaInitializerDataSource
import co.belvirex.app.utils.helpers.DeepLinkHelper
import co.belvirex.app.utils.helpers.NotificationPayloadHelper
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.PreferencesHelperInterface
import co.belvirex.app.utils.helpers.SingleLiveEvent
import co.belvirex.app.utils.repositories.algoliainitializer.AlgoliaInitializerRepository
import co.belvirex.app.utils.repositories.appstartup.AppStartUpRepository
import co.belvirex.app.utils.repositories.appstartup.AppStartUpRepositoryInterface
import co.belvirex.app.utils.repositories.cart.CartRepository
import co.belvirex.app.utils.repositories.recharge.RechargeRepository
import kotlinx.coroutines.launch

class SplashViewModel(
    private val appStartUpRepository: AppStartUpRepositoryInterface = AppStartUpRepository(),
    private val talkableDataSource: ReferFriendDataSource = TalkableDataSource,
    private val preferencesHelper: PreferencesHelperInterface = PreferencesHelper.instance,
    private var deepLinkHelper: DeepLinkHelper? = null,
    private var notificationPayloadHelper: NotificationPayloadHelper? = null,
    private val belvirexConfiguration: BelvirexConfigurationInterface = BelvirexConfiguration,
    private val appLauncherSourceHelper: AppLauncherSourceHelperInterface = AppLauncherSourceHelper,
) : ViewModel() {

    companion object {
        /**
         * Held in the companion, so it is shared by every instance in the process. It stays true
         * until the first successful startup and is passed to initialize, so later splashes in the
         * same process report false.
         */
        var isLaunching = true
    }

    /**
     * It holds the data of the next screen that should be opened
     * after the initialization of the app
     */
    private var nextScreenData: HashMap<String, String>? = null

    /**
     * Counts retries after the first failure, allowing at most four initialize attempts per view
     * model before the error is shown.
     */
    private var retries = 3

    val noInternetSingleEvent = SingleLiveEvent<Throwable>()
    val startMainSingleEvent = SingleLiveEvent<HashMap<String, String>>()
    val startOnboardingSingleEvent = SingleLiveEvent<HashMap<String, String>>()
    val openTalkableTrackLiveData = SingleLiveEvent<Unit>()

    fun init(intent: Intent) {
        processIntent(intent)
        // Currency changed, reload application
        val isAppReloadingCurrencyChanged = intent.getSerializableExtra("isAppReloadingCurrencyChanged") as? Boolean
        if (isAppReloadingCurrencyChanged == true) {
            reloadApplicationOnCurrencyChange()
            return
        }
        viewModelScope.launch {
            try {
                appStartUpRepository.initialize(this, isLaunching)
            } catch (ex: Exception) {
                // Returning here skips startApplication and leaves isLaunching unchanged.
                handleErrors(ex, intent)
                return@launch
            }
            // If everything was ok, start the application
            startApplication()
            isLaunching = false
        }
    }

    // region private

    private fun reloadApplicationOnCurrencyChange() {
        viewModelScope.launch {
            // This path skips appStartUpRepository.initialize entirely; only the cart is rebuilt
            // before routing.
            CartRepository.initCart()

            startApplication()
        }
    }

    /**
     * This method should be always called after init method in case the initializing steps
     * were successful.
     */
    private fun startApplication() {
        if (AlgoliaInitializerDataSource.isAlgoliaEnabled()) {
            AlgoliaInitializerRepository.init()
        }
        if (RechargeRepository.isEnabled()) {
            RechargeRepository.init()
        }
        if (talkableDataSource.isEnabled()) {
            talkableDataSource.setup()
            // This event makes the activity record an app open.
            openTalkableTrackLiveData.call()
        }
        // Both destinations receive the same nextScreenData map.
        if (shouldShowOnboarding()) {
            startOnboardingSingleEvent.postValue(nextScreenData)
        } else {
            startMainSingleEvent.postValue(nextScreenData)
        }
        // This is set after the destination is posted, so this launch's onboarding check still saw
        // the earlier value, and later launches go to main.
        preferencesHelper.isFirstLaunch = false
    }

    private fun processIntent(intent: Intent) {
        // The helpers are rebuilt on every init, including retries. notificationPayloadHelper is
        // replaced only when the intent has extras; otherwise it keeps its previous value.
        deepLinkHelper = DeepLinkHelper(intent)
        intent.extras?.let {
            notificationPayloadHelper = NotificationPayloadHelper(it)
        }
        processAppLaunchSource(intent)
        nextScreenData = buildNextScreenData()
    }

    // Trying to determine what was the source of making the app launch
    private fun processAppLaunchSource(intent: Intent) {
        preferencesHelper.appLauncherSourceType = appLauncherSourceHelper.getSource(intent)
    }

    @Suppress("UNCHECKED_CAST")
    private fun buildNextScreenData(): HashMap<String, String> {
        val map = HashMap<String, String?>()
        // The first matching source wins, in this order: deep-link product (product and variant),
        // collection, valid URL, then notification product id, variant id, collection id,
        // showCart. For example, a notification with both productId and collectionId yields only
        // product_id. showCart is stored as "true", and no match gives an empty map.
        if (deepLinkHelper != null && deepLinkHelper!!.isProduct) {
            map["product_id"] = deepLinkHelper!!.productId
            map["variant_id"] = deepLinkHelper!!.productVariant
        } else if (deepLinkHelper != null && deepLinkHelper!!.isCollection) {
            map["collection_id"] = deepLinkHelper!!.collectionId
        } else if (deepLinkHelper != null && deepLinkHelper!!.isValidUrl) {
            map["url"] = deepLinkHelper!!.url
        } else if (notificationPayloadHelper?.productId != null) {
            map["product_id"] = notificationPayloadHelper!!.productId
        } else if (notificationPayloadHelper?.variantId != null) {
            map["variant_id"] = notificationPayloadHelper!!.variantId
        } else if (notificationPayloadHelper?.collectionId != null) {
            map["collection_id"] = notificationPayloadHelper!!.collectionId
        } else if (notificationPayloadHelper?.showCart == true) {
            map["showCart"] = notificationPayloadHelper!!.showCart.toString()
        }
        return map as HashMap<String, String>
    }

    private fun handleErrors(ex: Throwable, intent: Intent) {
        // With retries at 3, failures count it down 3→2→1→0, and the next failure posts the error.
        if (retries > 0) {
            retries--
            init(intent)
        } else {
            this.noInternetSingleEvent.postValue(ex)
        }
    }

    private fun shouldShowOnboarding(): Boolean {
        // All three conditions must hold: this exact store identifier, the first-launch flag, and
        // onboarding enabled in the theme options. A null app, settings or themeOptions makes the
        // result false.
        return (belvirexConfiguration.app?.shopifyStore == "urbanplanet" &&
                preferencesHelper.isFirstLaunch &&
                belvirexConfiguration.settings?.themeOptions?.isOnboardingEnabled() == true)
    }

    // endregion
}
