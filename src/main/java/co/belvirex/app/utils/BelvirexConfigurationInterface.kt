/*
 * A read-only view of the loaded app and its settings, both nullable.
 */
package co.belvirex.app.utils

import co.belvirex.app.models.app.App
import co.belvirex.app.models.settings.Settings

interface BelvirexConfigurationInterface {
    val app: App?
    val settings: Settings?
}
