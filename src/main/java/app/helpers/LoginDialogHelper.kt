package app.helpers

import com.elmebex.astegiudiziarie.R
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog

class LoginDialogHelper {
    companion object {
        /**
         * Not cancelable, so back or an outside tap cannot close it. The callback gets true for
         * login and false for cancel.
         */
        fun showLoginDialog(context: Context, title: String? = context.getString(R.string.login_required), message: String? = context.getString(
            R.string.need_to_login_to_use_functionalities), callbacke: (Boolean) -> Unit) {
            AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.login) {d, p -> onLoginConfirmed(callbacke, d, p)}
                .setNegativeButton(android.R.string.cancel){d, p -> onLoginCancelled(callbacke, d, p)}
                .setCancelable(false)
                .show()
        }

        private fun onLoginConfirmed(
            callbacke: (Boolean) -> Unit,
            d: DialogInterface,
            p: Int
        ) {
            // AlertDialog dismisses itself after a button click.
            callbacke(true)
        }

        private fun onLoginCancelled(
            callbacke: (Boolean) -> Unit,
            d: DialogInterface,
            p: Int
        ) {
            d.dismiss()
            callbacke(false)
        }
    }
}
