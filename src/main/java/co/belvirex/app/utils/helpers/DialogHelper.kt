package co.belvirex.app.utils.helpers

import android.app.AlertDialog
import android.content.Context
import androidx.annotation.StringRes

object DialogHelper {

    /**
     * Shows an error dialog with the message and an OK button that dismisses it.
     */
    fun showErrorDialog(context: Context, @StringRes messageRes: Int): AlertDialog =
        AlertDialog.Builder(context)
            .setMessage(messageRes)
            .setPositiveButton(android.R.string.ok) { dialog, _ -> dialog.dismiss() }
            .show()
}
