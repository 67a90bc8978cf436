/*
 * Base view model that offers a loading flag for screens to observe.
 */
package co.belvirex.app.modules.base

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

open class BaseViewModel : ViewModel() {

    private val _loadingLiveData = MutableLiveData<Boolean>()
    val loadingLiveData: LiveData<Boolean> = _loadingLiveData

    /**
     * postValue lets subclasses call this from any thread, but the main thread delivers only the
     * latest value, so a quick show-then-hide may arrive as hide alone.
     */
    protected fun showLoading() {
        _loadingLiveData.postValue(true)
    }

    protected fun hideLoading() {
        _loadingLiveData.postValue(false)
    }
}
