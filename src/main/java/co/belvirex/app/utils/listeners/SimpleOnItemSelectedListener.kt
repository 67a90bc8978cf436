/*
 * Wraps a two-argument lambda as an AdapterView listener; the parent and view arguments are
 * dropped.
 */
package co.belvirex.app.utils.listeners

import android.view.View
import android.widget.AdapterView

/**
 * OnItemSelectedListener that only reports selections, as (position, row id).
 */
class SimpleOnItemSelectedListener(
    private val onItemSelected: (position: Int, id: Long) -> Unit
) : AdapterView.OnItemSelectedListener {

    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        onItemSelected(position, id)
    }

    /**
     * Nothing-selected events are swallowed, so the lambda cannot tell a cleared selection from no
     * event.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
