/*
 * Persists user, cart, wishlist, reward and launch state in the default SharedPreferences through
 * one lazily created singleton, exposed as instance. Each property maps to one key, and its
 * accessors go through typed helpers that prefix the key with ConfigDataSource.appId. Objects are
 * stored as Gson JSON strings. Missing ints, longs and booleans read back as fixed defaults rather
 * than null. logout clears the whole file, writes back a set of device-level values, then clears
 * the repositories and the analytics user data.
 */
package co.belvirex.app.utils.helpers

import android.content.Context
import android.content.SharedPreferences
import androidx.preference.PreferenceManager
import co.belvirex.app.BelvirexBaseApplication
import co.belvirex.app.analytics.enums.AppLauncherSourceType
import co.belvirex.app.models.RecentlyViewedItem
import co.belvirex.app.models.app.StoreLocator
import co.belvirex.app.models.cart.CartItemRep
import co.belvirex.app.models.checkout.LocalCheckout
import co.belvirex.app.models.user.UserToken
import co.belvirex.app.models.wishlist.Wishlist
import co.belvirex.app.utils.analytics.AnalyticsHelper
import co.belvirex.app.utils.dataSources.parse.ConfigDataSource
import co.belvirex.app.utils.repositories.cart.CartRepository
import co.belvirex.app.utils.repositories.checkout.CheckoutRepository
import co.belvirex.app.utils.repositories.tapcartuser.BelvirexUserRepository
import co.belvirex.app.utils.repositories.user.UserRepository
import co.belvirex.app.utils.repositories.wishlist.WishlistRepository
import com.google.gson.Gson

@Suppress("TooManyFunctions")
class PreferencesHelper private constructor(
    context: Context = BelvirexBaseApplication.getInstance().applicationContext,
    preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
) : PreferencesHelperInterface {

    companion object {
        val instance: PreferencesHelperInterface
            get() = INSTANCE

        /**
         * The instance is built on first access to instance, and the constructor defaults take the
         * context from BelvirexBaseApplication at that moment.
         */
        private val INSTANCE: PreferencesHelperInterface by lazy {
            PreferencesHelper()
        }

        /**
         * These replace null for Int and Long values, so a missing or nulled key reads back as -1
         * even though the properties are nullable.
         */
        private const val DEFAULT_INT = -1
        private const val DEFAULT_LONG = -1L
        private const val DEFAULT_BOOLEAN = false

        private const val UUID = "UUID"
        private const val IS_FIRST_LAUNCH = "IS_FIRST_LAUNCH"
        private const val IS_SAILTHRU_ENABLED = "IS_SAILTHRU_ENABLED"
        private const val REGISTRATION_TOKEN = "REGISTRATION_TOKEN"
        private const val HAS_SET_SAILTHRU_DEVICE_TOKEN = "HAS_SET_SAILTHRU_DEVICE_TOKEN"
        private const val APP_ID = "APP_ID"
        private const val TOKEN = "TOKEN"
        private const val BELVIREX_AUTH_TOKEN = "BELVIREX_AUTH_TOKEN"
        private const val SYNC_NUMBER = "SYNC_NUMBER"
        private const val USER_EMAIL = "USER_EMAIL"
        private const val HAS_IDENTIFIED_USER_TO_DEVICE = "HAS_IDENTIFIED_USER_TO_DEVICE"
        /**
         * The stored key text differs from the constant's name, and changing it would leave carts
         * saved under the old key unread.
         */
        private const val CART_ITEMS = "productsRep"
        private const val CTK_HASH = "CTK_HASH"
        private const val STORE_LOCATOR = "STORE_LOCATOR"
        private const val LOCAL_WISHLIST = "LOCAL_WISHLIST"
        private const val RECENTLY_VIEWED_ITEMS = "RECENTLY_VIEWED_ITEMS"
        private const val APP_LAUNCHER_SOURCE = "APP_LAUNCHER_SOURCE"
        private const val LOCAL_CHECKOUT = "LOCAL_CHECKOUT"
        private const val CURRENCY = "CURRENCY"
        private const val USER_ACCOUNT_CREATION_TIME = "USER_ACCOUNT_CREATION_TIME"
        private const val APPLIED_REWARD_ID = "APPLIED_REWARD_ID"
        private const val UNCLAIMED_REWARDS = "UNCLAIMED_REWARDS"
        private const val HAS_MADE_FIRST_PURCHASE = "HAS_MADE_FIRST_PURCHASE"
    }

    private val sharedPreferences: SharedPreferences = preferences
    private var gson = Gson()

    override var userToken: UserToken?
        get() = getObject(TOKEN)
        set(token) = saveObject(TOKEN, token)

    override var belvirexAuthToken: String?
        get() = getString(BELVIREX_AUTH_TOKEN)
        set(belvirexAuthToken) = saveString(BELVIREX_AUTH_TOKEN, belvirexAuthToken)

    override var userEmail: String?
        get() = getString(USER_EMAIL)
        set(userEmail) = saveString(USER_EMAIL, userEmail)

    override var hasIdentifiedUserToDevice: Boolean
        get() = getBoolean(HAS_IDENTIFIED_USER_TO_DEVICE)
        set(hasIdentifiedUserToDevice) = saveBoolean(
            HAS_IDENTIFIED_USER_TO_DEVICE,
            hasIdentifiedUserToDevice
        )

    /**
     * The value is read as an Array and converted, because a reified List class would reach Gson
     * without its element type.
     */
    override var cartItems: List<CartItemRep>?
        get() = getObject<Array<CartItemRep>>(CART_ITEMS)?.toList()
        set(cartItems) = saveObject(CART_ITEMS, cartItems)

    /**
     * When nothing is stored, this returns an empty Wishlist, so callers never see null.
     */
    override var localWishlist: Wishlist
        get() = getObject(LOCAL_WISHLIST) ?: Wishlist(emptyList())
        set(localWishlist) = saveObject(LOCAL_WISHLIST, localWishlist)

    override var recentlyViewedItems: List<RecentlyViewedItem>
        get() = getObject<Array<RecentlyViewedItem>>(RECENTLY_VIEWED_ITEMS)?.toList()
            ?: emptyList()
        set(recentlyViewedItems) = saveObject(RECENTLY_VIEWED_ITEMS, recentlyViewedItems)

    override var syncNumber: Int?
        get() = getInt(SYNC_NUMBER)
        set(syncNumber) = saveInt(SYNC_NUMBER, syncNumber)

    override var uuid: String?
        get() = getString(UUID)
        set(uuid) = saveString(UUID, uuid)

    override var appId: String?
        get() = getString(APP_ID)
        set(appId) = saveString(APP_ID, appId)

    override var favoriteStore: StoreLocator?
        get() = getObject(STORE_LOCATOR)
        set(storeLocator) = saveObject(STORE_LOCATOR, storeLocator)

    override var registrationToken: String?
        get() = getString(REGISTRATION_TOKEN)
        set(registrationToken) = saveString(REGISTRATION_TOKEN, registrationToken)

    /**
     * This is the only boolean that defaults to true, so it reports a first launch until false is
     * saved.
     */
    override var isFirstLaunch: Boolean
        get() = getBoolean(IS_FIRST_LAUNCH, true)
        set(isFirstLaunch) = saveBoolean(IS_FIRST_LAUNCH, isFirstLaunch)

    override var hasSetSailthruDeviceToken: Boolean
        get() = getBoolean(HAS_SET_SAILTHRU_DEVICE_TOKEN)
        set(hasSetSailthruDeviceToken) = saveBoolean(
            HAS_SET_SAILTHRU_DEVICE_TOKEN,
            hasSetSailthruDeviceToken
        )

    override var ctkHash: String?
        get() = getString(CTK_HASH)
        set(ctkHash) = saveString(CTK_HASH, ctkHash)

    override var isSailthruEnabled: Boolean
        get() = getBoolean(IS_SAILTHRU_ENABLED)
        set(isSailthruEnabled) = saveBoolean(IS_SAILTHRU_ENABLED, isSailthruEnabled)

    override var appLauncherSourceType: AppLauncherSourceType?
        get() = getObject(APP_LAUNCHER_SOURCE)
        set(appLauncherSourceType) = saveObject(APP_LAUNCHER_SOURCE, appLauncherSourceType)

    override var localCheckout: LocalCheckout?
        get() = getObject(LOCAL_CHECKOUT)
        set(checkout) = saveObject(LOCAL_CHECKOUT, checkout)

    override var currency: String?
        get() = getString(CURRENCY)
        set(currency) = saveString(CURRENCY, currency)

    override var userAccountCreationTime: Long?
        get() = getLong(USER_ACCOUNT_CREATION_TIME)
        set(creationTime) = saveLong(USER_ACCOUNT_CREATION_TIME, creationTime)

    override var appliedRewardId: Long?
        get() = getLong(APPLIED_REWARD_ID)
        set(id) = saveLong(APPLIED_REWARD_ID, id)

    /**
     * The value is deserialized through the raw Map class, so Gson builds the nested values from
     * the JSON itself, not from the declared List<String> type.
     */
    override var unclaimedRewardsJsons: Map<String, List<String>>
        get() = getObject(UNCLAIMED_REWARDS) ?: emptyMap()
        set(value) = saveObject(UNCLAIMED_REWARDS, value)

    override var hasMadeFirstPurchase: Boolean
        get() = getBoolean(HAS_MADE_FIRST_PURCHASE)
        set(value) = saveBoolean(HAS_MADE_FIRST_PURCHASE, value)

    /**
     * Remove the user info
     */
    @Synchronized
    override fun logout() {
        // Values that must survive logout are read before the clear, because the clear also
        // removes their keys.
        val appId = appId
        val uuid = uuid
        val isFirstLaunch = isFirstLaunch
        val isSailthruEnabled = isSailthruEnabled
        val unclaimedRewards = unclaimedRewardsJsons
        val identifiedUserToDevice = hasIdentifiedUserToDevice
        val anonymousUserHasMadeFirstPurchase = hasMadeFirstPurchase

        // This removes every key in the default preferences file, including keys that this class
        // does not manage.
        sharedPreferences.edit().clear()?.apply()

        // The setters re-apply the appId prefix and the JSON encoding to the saved values.
        this.appId = appId
        this.uuid = uuid
        this.isFirstLaunch = isFirstLaunch
        this.isSailthruEnabled = isSailthruEnabled
        this.unclaimedRewardsJsons = unclaimedRewards
        this.hasIdentifiedUserToDevice = identifiedUserToDevice
        this.hasMadeFirstPurchase = anonymousUserHasMadeFirstPurchase

        // This clears in-memory repository state in addition to the stored keys.
        CartRepository.clear()
        CheckoutRepository.clear()
        WishlistRepository.onLogout()
        UserRepository.clear()
        BelvirexUserRepository.clear()

        // User data is cleared before the logout event is logged.
        val analytics = AnalyticsHelper.newInstance()
        analytics.clearUserData()
        analytics.logLoggedOut()
    }

    /**
     * Build a shared preferences key for a given appId
     * @param key the key to build with the appId
     * @return the built key
     */
    private fun buildKey(key: String): String = ConfigDataSource.appId + key

    /**
     * This lets getters pass the class implicitly. For generic types, only the raw class reaches
     * Gson.
     */
    private inline fun <reified T> getObject(key: String): T? =
        getObject(key, T::class.java)

    /**
     * Every helper locks on this instance, so each get or save is atomic on its own, but a
     * sequence of calls is not.
     */
    @Synchronized
    private fun <T> getObject(key: String, classOfT: Class<T>): T? {
        // A missing key reads as an empty string, for which Gson returns null, so object getters
        // fall back to null or their stated default.
        val json = getString(key)
        return gson.fromJson(
            json,
            classOfT
        )
    }

    @Synchronized
    private fun <T> saveObject(key: String, `object`: T) {
        // A null object becomes the JSON text null, which reads back as null.
        val json = gson.toJson(`object`)
        saveString(key, json)
    }

    @Synchronized
    private fun getString(key: String): String? {
        val fullKey = buildKey(key)
        return sharedPreferences.getString(fullKey, "")
    }

    @Synchronized
    private fun saveString(key: String, value: String?) {
        val fullKey = buildKey(key)
        // Null is stored as an empty string instead of removing the key, so a nulled value and a
        // never-set value read the same. apply() writes to disk asynchronously.
        sharedPreferences.edit().putString(fullKey, value ?: "").apply()
    }

    @Synchronized
    private fun getInt(key: String): Int {
        val fullKey = buildKey(key)
        return sharedPreferences.getInt(fullKey, DEFAULT_INT)
    }

    @Synchronized
    private fun saveInt(key: String, value: Int?) {
        val fullKey = buildKey(key)
        // A null Int is saved as -1, the same value that getInt returns for a missing key.
        sharedPreferences.edit().putInt(fullKey, value ?: DEFAULT_INT).apply()
    }

    @Synchronized
    private fun getLong(key: String): Long {
        val fullKey = buildKey(key)
        return sharedPreferences.getLong(fullKey, DEFAULT_LONG)
    }

    @Synchronized
    private fun saveLong(key: String, value: Long?) {
        val fullKey = buildKey(key)
        // A null Long is saved as -1, so appliedRewardId and userAccountCreationTime read -1 after
        // being nulled.
        sharedPreferences.edit().putLong(fullKey, value ?: DEFAULT_LONG).apply()
    }

    @Synchronized
    private fun getBoolean(key: String, defaultValue: Boolean = DEFAULT_BOOLEAN): Boolean {
        val fullKey = buildKey(key)
        return sharedPreferences.getBoolean(fullKey, defaultValue)
    }

    @Synchronized
    private fun saveBoolean(key: String, value: Boolean?) {
        val fullKey = buildKey(key)
        // A null Boolean is saved as false.
        sharedPreferences.edit().putBoolean(fullKey, value ?: DEFAULT_BOOLEAN).apply()
    }
}
