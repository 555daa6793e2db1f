/*
 * Shows a dialog with three password fields and two buttons. Confirm first checks that every field
 * is filled in, then that the new password and its confirmation are equal, and only then calls
 * UserHelper.changePassword. The confirm button stays disabled while the request runs and is
 * enabled again after an error, so further taps cannot send more requests. The reply callback
 * gives up early once the fragment is no longer added.
 */
package account

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import app.network.TextValidation
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.google.android.material.textfield.TextInputEditText

/**
 * Asks for the current password and a new one twice, then sends the change. The dialog closes
 * only on success; on error it stays open with the message shown.
 */
class ChangePasswordDialog : DialogFragment() {
    companion object {
        fun tag(): String = ChangePasswordDialog::class.java.simpleName
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_change_password, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<Button>(R.id.buttonCancel).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.buttonConfirm).setOnClickListener { onConfirmClick(it) }
    }

    private fun onConfirmClick(button: View) {
        val current = requireView().findViewById<TextInputEditText>(R.id.current_password)
        val newPassword = requireView().findViewById<TextInputEditText>(R.id.new_password)
        val confirmation = requireView().findViewById<TextInputEditText>(R.id.confirm_password)

        // validate marks every empty field at once. The match check runs only when all three
        // fields are filled, so its message never sits beside a "mandatory" one.
        if (!TextValidation.validate(requireContext(), current, newPassword, confirmation)) return
        if (!TextValidation.Rules.passwordsMatch(newPassword, confirmation)) return

        button.isEnabled = false
        // The callback can arrive after the dialog has been closed. The isAdded check returns
        // before requireContext, which would throw once the fragment is detached.
        UserHelper.changePassword(current.text.toString(), newPassword.text.toString()) { error ->
            if (!isAdded) return@changePassword
            if (error == null) {
                Toast.makeText(requireContext(), R.string.data_successfully_saved, Toast.LENGTH_SHORT).show()
                // The reply may come after the host has saved its state, where a plain dismiss
                // throws. dismissAllowingStateLoss does not.
                dismissAllowingStateLoss()
            } else {
                button.isEnabled = true
                Toast.makeText(requireContext(), error.toFullErrorString(), Toast.LENGTH_LONG).show()
            }
        }
    }
}
