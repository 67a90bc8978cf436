/*
 * Resolves string and color resources through the application instance, which is looked up again
 * on every call instead of being stored.
 */
package co.belvirex.app.utils.repositories.resourcerepository

import androidx.core.content.ContextCompat
import co.belvirex.app.BelvirexBaseApplication

/**
 * Resources of the running application.
 */
object ResourceRepository : ResourceRepositoryInterface {
    /**
     * A getter, so no Context is captured when the object is first initialized.
     */
    private val context get() = BelvirexBaseApplication.getInstance()

    override fun getString(resId: Int): String = context.getString(resId)

    override fun getString(resId: Int, vararg formatArgs: Any): String = context.getString(resId, *formatArgs)

    override fun getColorInt(colorRes: Int): Int = ContextCompat.getColor(context, colorRes)
}
