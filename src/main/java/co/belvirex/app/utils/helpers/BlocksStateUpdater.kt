package co.belvirex.app.utils.helpers

import android.os.Looper
import androidx.lifecycle.MutableLiveData
import co.belvirex.utilities.LogInterface
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Loads a list of blocks concurrently and publishes one state per loaded block.
 *
 * @param P payload produced by loading one block
 * @param S state published to the LiveData
 * @param B block type
 */
abstract class BlocksStateUpdater<P, S, B>(
    private val uiContext: CoroutineContext,
    private val ioDispatcher: CoroutineContext,
    private val logger: LogInterface
) {

    /**
     * Loads the payload of the block at a position (on the IO context). A null payload leaves the
     * block as it is. Set by the subclass or by whoever starts the sync; without it only the
     * initial state is published.
     */
    var blockLoader: (suspend (position: Int, block: B) -> P?)? = null

    private val scope = CoroutineScope(SupervisorJob() + uiContext)

    /**
     * Cancels the loads of an earlier sync, publishes [initState], then loads every block and
     * publishes [updateState] of each payload, in the order the loads finish.
     */
    fun beginSync(blocks: List<B>, initState: S, dashboardBlocksStateLiveData: MutableLiveData<S>) {
        cancel()
        dashboardBlocksStateLiveData.publish(initState)
        val loader = blockLoader ?: return
        blocks.forEachIndexed { position, block ->
            scope.launch(ioDispatcher) {
                try {
                    val payload = loader(position, block) ?: return@launch
                    withContext(uiContext) {
                        dashboardBlocksStateLiveData.publish(updateState(payload, blocks))
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // One failing block does not stop the others.
                    logger.logError(javaClass.simpleName, getLogErrorMsg(), e)
                }
            }
        }
    }

    /**
     * Cancels the loads still running.
     */
    fun cancel() {
        scope.coroutineContext.cancelChildren()
    }

    abstract fun updateState(payload: P, blocks: List<B>): S

    abstract fun getLogErrorMsg(): String

    private fun MutableLiveData<S>.publish(state: S) {
        if (Looper.myLooper() == Looper.getMainLooper()) value = state else postValue(state)
    }
}
