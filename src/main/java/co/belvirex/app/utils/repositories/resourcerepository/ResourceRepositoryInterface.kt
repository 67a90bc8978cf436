/*
 * Declares lookups of strings, formatted strings and colors by resource id; the annotations let
 * lint check that the right kind of id is passed.
 */
package co.belvirex.app.utils.repositories.resourcerepository

import androidx.annotation.ColorRes
import androidx.annotation.StringRes

interface ResourceRepositoryInterface {
    fun getString(@StringRes resId: Int): String

    fun getString(@StringRes resId: Int, vararg formatArgs: Any): String

    fun getColorInt(@ColorRes colorRes: Int): Int
}
