package util

import android.view.View

object ViewUtils {

    /** The view stays visible but takes no input. */
    fun disable(view: View) {
        view.isEnabled = false
    }
}
