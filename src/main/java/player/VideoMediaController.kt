package player

import android.content.Context
import android.view.KeyEvent
import android.widget.MediaController

/**
 * MediaController that hands the back key to onClose, since the controller's window would
 * otherwise swallow it while the controls are shown.
 */
class VideoMediaController(context: Context, useFastForward: Boolean, private val onClose: () -> Unit) : MediaController(context, useFastForward) {

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        if (event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                onClose()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
