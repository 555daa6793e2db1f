package utils

import android.view.View

/**
 * Shows or hides a view; a hidden view takes no space.
 */
object ViewVisibility {
    fun show(view: View) {
        view.visibility = View.VISIBLE
    }

    fun hide(view: View) {
        view.visibility = View.GONE
    }
}
