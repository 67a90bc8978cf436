/*
 * Loading, loaded and failed states of a checkout request, each a single object.
 */
package co.belvirex.app.utils.sealeds

sealed class CheckoutLoadingState {
    object Loading : CheckoutLoadingState()
    object Loaded : CheckoutLoadingState()
    object Failed : CheckoutLoadingState()
}
