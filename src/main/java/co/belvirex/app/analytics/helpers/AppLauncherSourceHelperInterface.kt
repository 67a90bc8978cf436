/*
 * Maps the Intent that started the app to a launch source, or null.
 */
package co.belvirex.app.analytics.helpers

import android.content.Intent
import co.belvirex.app.analytics.enums.AppLauncherSourceType

interface AppLauncherSourceHelperInterface {
    fun getSource(intent: Intent): AppLauncherSourceType?
}
