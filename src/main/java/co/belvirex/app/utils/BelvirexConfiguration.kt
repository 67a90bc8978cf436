package co.belvirex.app.utils

import co.belvirex.app.models.app.App
import co.belvirex.app.models.settings.Settings

/**
 * The app configuration loaded from the backend at start-up (AppStartUpRepository). Null until
 * then.
 */
object BelvirexConfiguration : BelvirexConfigurationInterface {
    @Volatile
    override var app: App? = null

    override val settings: Settings?
        get() = app?.settings
}
