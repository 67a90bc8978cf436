/*
 * Adds an ImageView helper that loads a URL with Glide and calls back when the request ends,
 * through either listener branch.
 */
package co.belvirex.app.utils.extensions

import android.graphics.drawable.Drawable
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target

/**
 * Loads the image with Glide, without a placeholder; onLoaded runs once the load has ended,
 * whether it succeeded or failed.
 */
fun ImageView.setUrlWithListenerNoPlaceholder(url: String, onLoaded: () -> Unit) {
    Glide.with(this)
        .load(url)
        .listener(object : RequestListener<Drawable> {
            override fun onLoadFailed(e: GlideException?, model: Any?, target: Target<Drawable>, isFirstResource: Boolean): Boolean {
                onLoaded()
                // Returning false leaves the event to Glide, which then applies its own failure
                // handling, such as an error drawable; true would mark it as consumed.
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>?,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                // onLoaded runs before Glide puts the drawable into the view, which happens
                // because false is returned.
                onLoaded()
                return false
            }
        })
        .into(this)
}
