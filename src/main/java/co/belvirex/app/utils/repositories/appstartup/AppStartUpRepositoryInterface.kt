package co.belvirex.app.utils.repositories.appstartup

import kotlinx.coroutines.CoroutineScope

interface AppStartUpRepositoryInterface {
    /**
     * Gets the app ready to show its screens; throws when that is not possible (e.g. the backend
     * cannot be reached).
     */
    suspend fun initialize(scope: CoroutineScope, isLaunching: Boolean)
}
