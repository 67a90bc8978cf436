package co.belvirex.app.modules.base

import android.view.View

/**
 * What every hand-written view binding offers (no Android Gradle plugin generates them here).
 */
interface ViewBindingInterface {
    val root: View
}

/**
 * Looks up a view of a binding's layout, failing like a generated binding when it is missing.
 */
fun <T : View> View.requireView(id: Int): T =
    findViewById(id) ?: throw NullPointerException("Missing required view with ID: ${resources.getResourceName(id)}")
