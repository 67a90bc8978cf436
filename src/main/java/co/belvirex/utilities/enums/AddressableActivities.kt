package co.belvirex.utilities.enums

import android.content.Intent

/**
 * Screens started by class name only, so a module can open them without depending on their code.
 */
enum class AddressableActivities(val className: String) {
    MAIN_ACTIVITY("co.belvirex.app.main.MainActivity"),
    CART_ACTIVITY("co.belvirex.app.cart.CartActivity"),
    COLLECTION_ACTIVITY("co.belvirex.app.collection.CollectionActivity"),
    USER_AUTHENTICATION_ACTIVITY("co.belvirex.app.userauthentication.UserAuthenticationActivity"),
    PRODUCT_DETAILS_ACTIVITY("co.belvirex.app.productdetails.ProductDetailsActivity"),
    ONBOARDING_ACTIVITY("co.belvirex.app.onboarding.OnboardingActivity");

    fun getIntentFor(packageName: String): Intent = Intent().setClassName(packageName, className)
}
