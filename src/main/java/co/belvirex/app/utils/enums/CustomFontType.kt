/*
 * Lists the custom fonts the app can apply, each tied to an Android theme style resource and a
 * font file name. Gson turns a font name from configuration JSON into a constant through the
 * SerializedName values. @Expose keeps each constant when Gson is built to honour that annotation.
 * Gson gives null for a name that matches none of the constants.
 */
package co.belvirex.app.utils.enums

import co.belvirex.app.R
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * styleRes and fileName are set for each constant on its own; neither is derived from the other or
 * from the constant's name.
 */
enum class CustomFontType(val styleRes: Int, val fileName: String) {

    @Expose
    @SerializedName("GothamNarrow-Bold")
    GOTHAM_NARROW_BOLD(R.style.ChubbiesFontFamilyTheme, "gotham_narrow_bold"),

    @Expose
    @SerializedName("Montserrat-Regular")
    MONTSERRAT(R.style.MontSerratFontFamilyTheme, "montserrat_regular"),

    @Expose
    @SerializedName("Montserrat-Medium")
    MONTSERRAT_MEDIUM(R.style.MontSerratMediumFontFamilyTheme, "montserrat_medium"),

    @Expose
    @SerializedName("Montserrat-SemiBold")
    MONTSERRAT_SEMIBOLD(R.style.MontSerratSemiBoldFontFamilyTheme, "montserrat_semibold"),

    @Expose
    @SerializedName("EuclidFlex")
    EUCLID_FLEX_REGULAR(R.style.EuclidFlexRegularFontFamilyTheme, "euclid_flex_regular"),

    @Expose
    @SerializedName("Inconsolata")
    INCONSOLATA(R.style.InconsolataFontFamilyTheme, "inconsolata"),

    @Expose
    @SerializedName("HelveticaNeue")
    HELVETICA_NEUE(R.style.HelveticaNeueRegularFontFamilyTheme, "helvetica_neue"),

    @Expose
    @SerializedName("SofiaPro-Regular")
    SOFIA_PRO_REGULAR(R.style.SofiaProRegularFontFamilyTheme, "sofia_pro_regular"),

    @Expose
    @SerializedName("ProximaNova-Semibold")
    PROXIMA_NOVA_SEMIBOLD(R.style.ProximaNovaSemiboldFontFamilyTheme, "proxima_nova_semibold"),

    /**
     * The serialized name contains a space, so the JSON value must match it exactly, space
     * included.
     */
    @Expose
    @SerializedName("Reckless Neue")
    RECKLESS_NEUE_LIGHT(R.style.RecklessNeueLightFontFamilyTheme, "reckless_neue_light"),

    /**
     * The JSON name "Georgia" maps to the Georgia Pro Light entry, which shows that constant names
     * and serialized names need not agree.
     */
    @Expose
    @SerializedName("Georgia")
    GEORGIA_PRO_LIGHT(R.style.GeorgiaProFontFamilyTheme, "georgia_pro_light"),

    @Expose
    @SerializedName("BrandonMedium")
    BRANDON_MEDIUM(R.style.BrandonMediumFontFamilyTheme, "brandon_medium"),

    @Expose
    @SerializedName("OpenSans-Regular")
    OPEN_SANS_REGULAR(R.style.OpenSansRegularFontFamilyTheme, "open_sans_regular"),

    @Expose
    @SerializedName("Visby-Medium")
    VISBY_MEDIUM(R.style.VisbyMediumFontFamilyTheme, "visby_medium"),

    /**
     * "GothamSSm-Medium" maps here, while "GothamNarrow-Bold" maps to the separate
     * GOTHAM_NARROW_BOLD entry.
     */
    @Expose
    @SerializedName("GothamSSm-Medium")
    GOTHAM_MEDIUM(R.style.GothamMediumFontFamilyTheme, "gotham_medium"),

    @Expose
    @SerializedName("Brown-Regular")
    BROWN_REGULAR(R.style.BrownRegularFontFamilyTheme, "brown_regular"),

    @Expose
    @SerializedName("CamptonMedium")
    CAMPTON_MEDIUM(R.style.CamptonMediumFontFamilyTheme, "campton_medium"),

    @Expose
    @SerializedName("Karla-Regular")
    KARLA_REGULAR(R.style.KarlaRegularFontFamilyTheme, "karla_regular"),

    /**
     * The constant serialized as "Default" uses the oswald_regular font file together with its own
     * default theme style.
     */
    @Expose
    @SerializedName("Default")
    DEFAULT(R.style.DefaultFontFamilyTheme, "oswald_regular");
}
