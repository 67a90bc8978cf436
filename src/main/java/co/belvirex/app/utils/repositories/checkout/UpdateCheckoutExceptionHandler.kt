/*
 * Handles exceptions from checkout item update coroutines: a UserException is posted to
 * checkoutUpdateErrorLiveEvent, and any other exception is dropped.
 */
package co.belvirex.app.utils.repositories.checkout

import co.belvirex.app.utils.pokos.UserException
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineExceptionHandler

/**
 * Coroutines find this handler by its key, so callers must pass CoroutineExceptionHandler's key.
 */
class UpdateCheckoutExceptionHandler(key: CoroutineContext.Key<*>) : AbstractCoroutineContextElement(key),
    CoroutineExceptionHandler {
        override fun handleException(context: CoroutineContext, exception: Throwable) {
            if (exception is UserException) {
                CheckoutRepository.checkoutUpdateErrorLiveEvent.postValue(exception)
            }
        }
    }
