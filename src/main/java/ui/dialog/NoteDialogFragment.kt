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

class NoteDialogFragment : DialogFragment() {
    companion object {
        /**
         * Not cancelable: the two buttons close the dialog and callback hears the outcome. A
         * recreated dialog, which has lost its callback, closes in onCreate. The callback is kept
         * in a field, not in arguments.
         */
        fun newInstance(bundle: Bundle?, callback: (String?) -> Unit): NoteDialogFragment {
            val noteDialogFragment = NoteDialogFragment()
            noteDialogFragment.arguments = bundle
            noteDialogFragment.callback = callback
            noteDialogFragment.isCancelable = false
            return noteDialogFragment
        }
    }
    /**
     * Must be assigned before a button is clicked. It receives null on cancel and the trimmed text
     * on confirm.
     */
    lateinit var callback: (String?) -> Unit

    /** Whether onStart has put the passed note in the field. */
    private var noteFilled = false

    private fun onCancelClick(view: View) {
        callback(null)
        dismiss()
    }

    /**
     * If validation fails, the dialog stays open and callback is not called.
     */
    private fun onConfirmClick(view: View) {
        if (isInputValid()) {
            val edit = requireView().findViewById<TextInputEditText>(R.id.text)
            val text = edit.text.toString().trim()

            callback(text)
            dismiss()
        }
    }

    /**
     * Returning false lets the editor's default action still run. Only non-blank input is written
     * back trimmed and clears the layout error.
     */
    private fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val text = v.text.toString().trim()

        if (text.isNotEmpty() && !text.isBlank()) {
            v.text = text
            requireView().findViewById<TextInputLayout>(R.id.tilText).error = null
            requireView().findViewById<TextInputLayout>(R.id.tilText).isErrorEnabled = false
        }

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
        return inflater.inflate(R.layout.dialog_note, container, false)
    }

    override fun onStart() {
        super.onStart()

        val note = requireView().findViewById<TextInputEditText>(R.id.text)
        // Filled on the first start only, so a later start keeps what the user typed. A missing
        // argument or null bundle gives an empty field.
        if (!noteFilled) note.setText(arguments?.getString(PreferenceKeys.ExtraKeys.noteText()) ?: "")
        noteFilled = true

        requireView().findViewById<Button>(R.id.buttonCancel).setOnClickListener { view -> onCancelClick(view) }

        requireView().findViewById<Button>(R.id.buttonConfirm).setOnClickListener { view -> onConfirmClick(view) }

        requireView().findViewById<TextInputEditText>(R.id.text).setOnEditorActionListener { view, actionId, event ->onEditorAction(view, actionId, event) }
    }
}
