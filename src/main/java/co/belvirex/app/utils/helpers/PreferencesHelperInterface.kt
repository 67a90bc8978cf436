/*
 * Declares the persisted values as read-write properties, so code such as AppStartUpRepository and
 * CartRepository reads and writes them through PreferencesHelper.instance or a substituted
 * implementation.
 */
package co.belvirex.app.utils.helpers

import co.belvirex.app.analytics.enums.AppLauncherSourceType
import co.belvirex.app.models.RecentlyViewedItem
import co.belvirex.app.models.app.StoreLocator
import co.belvirex.app.models.cart.CartItemRep
import co.belvirex.app.models.checkout.LocalCheckout
import co.belvirex.app.models.user.UserToken
import co.belvirex.app.models.wishlist.Wishlist

/**
 * The values the app keeps between launches.
 */
interface PreferencesHelperInterface {
    var userToken: UserToken?
    var belvirexAuthToken: String?
    var userEmail: String?
    var hasIdentifiedUserToDevice: Boolean
    /**
     * Holds ids and counts only, as CartItemRep; CartRepository.initCart rebuilds full items from
     * them and treats null, which CartRepository.clear writes, as an empty cart.
     */
    var cartItems: List<CartItemRep>?
    var localWishlist: Wishlist
    var recentlyViewedItems: List<RecentlyViewedItem>
    var syncNumber: Int?
    var uuid: String?
    var appId: String?
    var favoriteStore: StoreLocator?
    var registrationToken: String?
    var isFirstLaunch: Boolean
    var hasSetSailthruDeviceToken: Boolean
    var ctkHash: String?
    var isSailthruEnabled: Boolean
    var appLauncherSourceType: AppLauncherSourceType?
    var localCheckout: LocalCheckout?
    var currency: String?
    var userAccountCreationTime: Long?
    var appliedRewardId: Long?
    var unclaimedRewardsJsons: Map<String, List<String>>
    var hasMadeFirstPurchase: Boolean

    /**
     * Drops the user's data, keeping the values that belong to the device.
     */
    fun logout()
}
