/*
 * Theme settings, where a missing onboarding flag counts as disabled.
 */
package co.belvirex.app.models.settings

data class ThemeOptions(
    val onboardingEnabled: Boolean? = null,
    val onboardingImageUrl: String? = null,
) {
    fun isOnboardingEnabled(): Boolean = onboardingEnabled == true
}
