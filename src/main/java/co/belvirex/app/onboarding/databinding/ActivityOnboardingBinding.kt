/*
 * View binding of the onboarding screen. It inflates the layout and finds the background image,
 * the progress bar, the login and create-account buttons, and the skip label by id. A missing view
 * fails at once with a NullPointerException that names its id.
 */
package co.belvirex.app.onboarding.databinding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import co.belvirex.app.modules.base.ViewBindingInterface
import co.belvirex.app.modules.base.requireView
import co.belvirex.app.onboarding.R

/**
 * Hand-written view binding of layout/activity_onboarding.xml (no Android Gradle plugin here).
 */
class ActivityOnboardingBinding private constructor(
    override val root: FrameLayout,
    val imageView: ImageView,
    val progressIndicator: ProgressBar,
    val loginButton: Button,
    val createAccountButton: Button,
    val skipLabel: TextView,
) : ViewBindingInterface {

    companion object {
        @JvmStatic
        @JvmOverloads
        fun inflate(inflater: LayoutInflater, parent: ViewGroup? = null, attachToParent: Boolean = false): ActivityOnboardingBinding {
            // The parent is passed only so that its layout params apply; the root joins the parent
            // afterwards, and only when attachToParent is true.
            val root = inflater.inflate(R.layout.activity_onboarding, parent, false)
            if (attachToParent) parent?.addView(root)
            return bind(root)
        }

        /**
         * The root must be a FrameLayout, or the cast throws ClassCastException before any view
         * lookup.
         */
        @JvmStatic
        fun bind(rootView: View): ActivityOnboardingBinding = ActivityOnboardingBinding(
            rootView as FrameLayout,
            rootView.requireView(R.id.imageView),
            rootView.requireView(R.id.progressIndicator),
            rootView.requireView(R.id.loginButton),
            rootView.requireView(R.id.createAccountButton),
            rootView.requireView(R.id.skipLabel),
        )
    }
}
