/*
 * Shows a non-cancelable dialog with one text field, whose hint and explanation come from the
 * passed bundle or else from string resources. Cancel hands null to the callback. Confirm runs
 * TextValidation.Rules.isValid on the field, and only when it passes hands over the trimmed text.
 * Either path then dismisses. The editor action trims the field and clears any error on tilText
 * once it holds non-blank text. Handlers are bound in onStart, after onCreateView has inflated the
 * layout, because each looks its views up through requireView.
 */
package ui.dialog

import com.elmebex.astegiudiziarie.R
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import app.network.TextValidation
import constants.PreferenceKeys
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class TextFieldDialogFragment : DialogFragment() {
    companion object {
        /**
         * Not cancelable: Cancel or a valid Confirm closes it, and callback receives null or the
         * trimmed text. A recreated dialog, which has lost its callback, closes in onCreate.
         */
        fun newInstance(bundle: Bundle?, callback: (String?) -> Unit): TextFieldDialogFragment {
            val dialog = TextFieldDialogFragment()
            dialog.arguments = bundle
            dialog.callback = callback
            dialog.isCancelable = false
            return dialog
        }
    }
    /**
     * Set only in newInstance and not kept in the saved state, which is why onCreate checks it.
     */
    lateinit var callback: (String?) -> Unit

    private fun onCancelClick(view: View) {
        callback(null)
        dismiss()
    }

    private fun onConfirmClick(view: View) {
        // On invalid input the dialog stays open and the callback is not called.
        if (isInputValid()) {
            val edit = requireView().findViewById<TextInputEditText>(R.id.text)
            // Trimming here means "  abc " reaches the callback as "abc", the same form
            // onEditorAction writes back.
            val text = edit.text.toString().trim()

            callback(text)
            dismiss()
        }
    }

    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val text = v.text.toString().trim()

        // A blank field is left as typed and any error stays; "  x " becomes "x" and the error is
        // cleared.
        if (text.isNotEmpty() && !text.isBlank()) {
            v.text = text
            requireView().findViewById<TextInputLayout>(R.id.tilText).error = null
            requireView().findViewById<TextInputLayout>(R.id.tilText).isErrorEnabled = false
        }

        // Returning false lets the keyboard's own action for the key still run.
        return false
    }

    private fun isInputValid(): Boolean {
        return TextValidation.Rules.isValid(
            requireContext(),
            true,
            requireView().findViewById<TextInputEditText>(R.id.text)
        )
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A dialog the system recreates has no callback, which lives only in the field: it closes
        // instead of taking input that could reach no one.
        if (!this::callback.isInitialized) dismiss()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_insert_text_field, container, false)
    }

    override fun onStart() {
        super.onStart()

        val textLayout = requireView().findViewById<TextInputLayout>(R.id.tilText)
        // A null bundle or a missing key falls back to the description string.
        textLayout.hint = arguments?.getString(PreferenceKeys.ExtraKeys.hint()) ?: requireContext().getString(R.string.description)

        val explanation = requireView().findViewById<TextView>(R.id.explanation)
        explanation.text = arguments?.getString(PreferenceKeys.ExtraKeys.explanation()) ?: requireContext().getString(R.string.saved_search_description_explanation)

        requireView().findViewById<Button>(R.id.buttonCancel).setOnClickListener { view -> onCancelClick(view) }

        requireView().findViewById<Button>(R.id.buttonConfirm).setOnClickListener { view -> onConfirmClick(view) }

        // onStart can run again when the dialog returns to view; each run replaces these listeners
        // instead of adding more.
        requireView().findViewById<TextInputEditText>(R.id.text).setOnEditorActionListener { view, actionId, event ->onEditorAction(view, actionId, event) }
    }
}
