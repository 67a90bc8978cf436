package co.belvirex.app.onboarding

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import co.belvirex.app.utils.BelvirexConfiguration

/**
 * Offers the onboarding background image of the app's theme settings; nothing is posted when the
 * settings name none.
 */
class OnboardingViewModel : ViewModel() {

    private val _bgImgUrlLiveData = MutableLiveData<String>()
    val bgImgUrlLiveData: LiveData<String> = _bgImgUrlLiveData

    init {
        BelvirexConfiguration.settings?.themeOptions?.onboardingImageUrl
            ?.takeIf { it.isNotBlank() }
            ?.let { _bgImgUrlLiveData.value = it }
    }
}
