package co.belvirex.app

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import co.belvirex.app.utils.dataSources.shopify.products.ShopifyProductsDataSource
import co.belvirex.app.utils.repositories.appstartup.AppStartUpRepository
import co.belvirex.stubs.backend.StandInBackend
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.robolectric.shadows.ShadowLooper

/**
 * The shared stand-in backend, with the app's settings pointing at it. LiveData posted on the main
 * thread is delivered at once: Robolectric drops queued messages between tests, which would leave
 * the app's shared LiveData with a post that never arrives.
 */
fun backend(): StandInBackend = StandInBackend.shared.apply {
    applySystemProperties()
    ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
        override fun postToMainThread(runnable: Runnable) = if (isMainThread) runnable.run() else super.postToMainThread(runnable)
    })
}

/**
 * Runs [block] off the main thread and keeps the main looper going (where the app's callbacks
 * arrive) until it is done; its exception is rethrown.
 */
@OptIn(kotlinx.coroutines.DelicateCoroutinesApi::class)
fun <T> awaitMain(timeoutMillis: Long = 15_000, block: suspend CoroutineScope.() -> T): T {
    val result = GlobalScope.async(Dispatchers.IO, block = block)
    val end = System.currentTimeMillis() + timeoutMillis
    while (!result.isCompleted) {
        check(System.currentTimeMillis() < end) { "timed out" }
        ShadowLooper.idleMainLooper()
        Thread.sleep(5)
    }
    ShadowLooper.idleMainLooper()
    return runBlocking { result.await() }
}

/** Keeps the main looper going until [condition] holds. */
fun idleUntil(timeoutMillis: Long = 15_000, condition: () -> Boolean) {
    awaitMain(timeoutMillis) { while (!condition()) Thread.sleep(5) }
}

/** A product of the shop, fetched through the app's products data source. */
fun product(id: String) = awaitMain { ShopifyProductsDataSource.findProductById(id) }

/** Runs the app's start-up against the backend, as the splash does. */
fun startApp(launching: Boolean = true): StandInBackend = backend().also {
    awaitMain { AppStartUpRepository().initialize(this, launching) }
}
