package co.belvirex.app.analytics.enums

/**
 * What made the app start.
 */
enum class AppLauncherSourceType {
    DEEP_LINK,
    NOTIFICATION,
    DIRECT
}
