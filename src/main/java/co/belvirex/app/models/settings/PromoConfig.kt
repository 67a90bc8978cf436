package co.belvirex.app.models.settings

import co.belvirex.app.models.promobanner.PromoBanner
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken

/**
 * The promo-engine banners, kept as raw JSON: read typed (promoBanners) for the product screens
 * and as plain maps (promoBannersRaw) to send them back to the promo function unchanged.
 */
class PromoConfig(@SerializedName("promoBanners") private val banners: JsonArray? = null) {

    val promoBanners: List<PromoBanner>?
        get() = banners?.let { Gson().fromJson(it, object : TypeToken<List<PromoBanner>>() {}.type) }

    val promoBannersRaw: List<HashMap<String, Any>>?
        get() = banners?.let { Gson().fromJson(it, object : TypeToken<List<HashMap<String, Any>>>() {}.type) }
}
