package co.belvirex.app.utils.repositories.appstartup

import android.content.Context
import co.belvirex.app.BelvirexBaseApplication
import co.belvirex.app.models.app.App
import co.belvirex.app.utils.BelvirexConfiguration
import co.belvirex.app.utils.dataSources.parse.ConfigDataSource
import co.belvirex.app.utils.dataSources.shopify.helper.ShopifyHelper
import co.belvirex.app.utils.helpers.PreferencesHelper
import co.belvirex.app.utils.helpers.PreferencesHelperInterface
import co.belvirex.app.utils.repositories.cart.CartRepository
import co.belvirex.app.utils.repositories.tapcartuser.BelvirexUserRepository
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.sailthru.Sailthru
import com.google.gson.Gson
import com.google.gson.JsonParser
import com.parse.Parse
import com.parse.ParseCloud
import java.util.UUID
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Start-up: connects to the app's Parse backend, loads the app configuration for
 * ConfigDataSource.appId into BelvirexConfiguration, sets up the Shopify client and Sailthru and
 * rebuilds the cart.
 */
class AppStartUpRepository(
    private val preferencesHelper: PreferencesHelperInterface = PreferencesHelper.instance,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : AppStartUpRepositoryInterface {

    /**
     * The configuration is fetched on launch, or when none is loaded yet; a later start reuses
     * it. A signed-in customer who still needs a backend token is identified in [scope].
     */
    override suspend fun initialize(scope: CoroutineScope, isLaunching: Boolean) {
        val context = BelvirexBaseApplication.getInstance()
        initializeParse(context)

        val appId = ConfigDataSource.appId
        val app = BelvirexConfiguration.app?.takeUnless { isLaunching } ?: fetchApp(appId)
        BelvirexConfiguration.app = app
        preferencesHelper.appId = appId
        if (preferencesHelper.uuid.isNullOrBlank()) preferencesHelper.uuid = UUID.randomUUID().toString()

        val shopDomain = app.shopDomain ?: throw IllegalStateException("App $appId has no shop domain")
        val accessToken = app.storefrontAccessToken ?: throw IllegalStateException("App $appId has no storefront access token")
        ShopifyHelper.setup(context, shopDomain, accessToken)

        // Stores whether the Sailthru integration is on, which Sailthru.getInstance() checks.
        Sailthru.enableSailthru()

        CartRepository.initCart()

        if (UserRepository.needsJWT()) {
            scope.launch { BelvirexUserRepository.identifyUser() }
        }
    }

    /** The result of the "mobile_getAppConfiguration" cloud function: the App as JSON. */
    private suspend fun fetchApp(appId: String): App = withContext(ioDispatcher) {
        val result = ParseCloud.callFunction<Any?>(CONFIGURATION_FUNCTION, mapOf("appId" to appId))
        val gson = Gson()
        val json = if (result is String) JsonParser.parseString(result) else gson.toJsonTree(result)
        gson.fromJson(json, App::class.java) ?: throw IllegalStateException("No configuration for app $appId")
    }

    companion object {
        private const val CONFIGURATION_FUNCTION = "mobile_getAppConfiguration"

        @Volatile
        private var isParseInitialized = false

        /**
         * Connects the Parse SDK to ConfigDataSource's server, once per process. No Parse-level
         * retries: the splash retries the whole start-up.
         */
        @Synchronized
        fun initializeParse(context: Context) {
            if (isParseInitialized) return
            Parse.initialize(
                Parse.Configuration.Builder(context.applicationContext)
                    .applicationId(ConfigDataSource.parseApplicationId)
                    .server(ConfigDataSource.parseServer)
                    .maxRetries(0)
                    .build()
            )
            isParseInitialized = true
        }
    }
}
