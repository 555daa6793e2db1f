/*
 * Shows a modal dialog asking the user to log in and reports the choice through callback: true for
 * the login button and false for cancel.
 */
package app.helpers

import com.elmebex.astegiudiziarie.R
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class LoginDialogHelper {
    companion object {
        /**
         * Title and message default to the login-required strings when not given. Null removes
         * them.
         */
        fun showLoginDialog(context: Context, title: String? = context.getString(R.string.login_required), message: String? = context.getString(
            R.string.need_to_login_to_use_functionalities), callback: (Boolean) -> Unit) {
            // The dialog is not cancelable, so back or an outside tap cannot close it. One of the
            // two buttons must answer, which always calls callback.
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.login) {dialog, which -> onLoginConfirmed(callback, dialog, which)}
                .setNegativeButton(android.R.string.cancel){dialog, which -> onLoginCancelled(callback, dialog, which)}
                .setCancelable(false)
                .show()
        }

        private fun onLoginConfirmed(
            callback: (Boolean) -> Unit,
            dialog: DialogInterface,
            which: Int
        ) {
            callback(true)
        }

        private fun onLoginCancelled(
            callback: (Boolean) -> Unit,
            dialog: DialogInterface,
            which: Int
        ) {
            // AlertDialog already closes itself after a button click, so this dismiss is not what
            // closes the dialog.
            dialog.dismiss()
            callback(false)
        }
    }
}
