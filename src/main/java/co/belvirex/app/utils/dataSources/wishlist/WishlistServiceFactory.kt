/*
 * Builds the wishlist collaborators: the Simplistic Retrofit service from SimplisticDataSource's
 * address, and a new request helper on every call.
 */
package co.belvirex.app.utils.dataSources.wishlist

import co.belvirex.app.utils.apiservices.SimplisticWishlistService
import co.belvirex.app.utils.helpers.RetrofitHelper
import co.belvirex.app.utils.helpers.wishlistnetworkrequesthelper.WishlistNetworkRequestHelper
import co.belvirex.app.utils.helpers.wishlistnetworkrequesthelper.WishlistNetworkRequestHelperInterface

/**
 * The Simplistic wishlist API client, or null when its address cannot make a client.
 */
fun createSimplisticWishlistService(): SimplisticWishlistService? =
    try {
        // An IllegalArgumentException while building the client or service ends as null; other
        // exceptions pass through.
        RetrofitHelper.createClient(SimplisticDataSource.simplisticUrl).create(SimplisticWishlistService::class.java)
    } catch (e: IllegalArgumentException) {
        null
    }

fun createWishlistNetworkRequestHelper(): WishlistNetworkRequestHelperInterface = WishlistNetworkRequestHelper()
