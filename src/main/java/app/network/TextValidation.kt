/*
 * Checks TextInputEditText fields, putting a message on each one that fails and clearing it on
 * each one that passes. Errors go to the nearest TextInputLayout ancestor, or to the field itself
 * when it has none.
 */
package app.network

import android.content.Context
import android.view.View
import base.OIApplicationBase
import com.elmebex.astegiudiziarie.R
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

/** Checks of form fields; a field that fails shows the reason on its TextInputLayout. */
object TextValidation {

    /** True when every field is filled in. */
    fun validate(context: Context, vararg fields: TextInputEditText): Boolean = Rules.isValid(context, true, *fields)

    object Rules {

        fun validateField(context: Context, required: Boolean, field: TextInputEditText): Boolean {
            // With required false every field passes, so the call only clears old errors. A blank
            // field is empty or all whitespace, so "  " fails.
            val valid = !required || !field.text.isNullOrBlank()
            setError(field, if (valid) null else context.getString(R.string.mandatory))
            return valid
        }

        /** Checks every field, so each one shows its own error. */
        fun isValid(context: Context, required: Boolean, vararg fields: TextInputEditText): Boolean =
            fields.map { validateField(context, required, it) }.all { it }

        fun clearErrors(context: Context, vararg fields: TextInputEditText) = fields.forEach { setError(it, null) }

        // The texts are compared exactly, case and spaces included. The message goes only on the
        // confirmation field.
        fun passwordsMatch(password: TextInputEditText, confirmation: TextInputEditText): Boolean {
            val match = password.text.toString() == confirmation.text.toString()
            setError(confirmation, if (match) null else OIApplicationBase.context.getString(R.string.passwords_must_match))
            return match
        }

        private fun setError(field: TextInputEditText, error: String?) {
            var parent: View? = field.parent as? View
            // The walk goes up several parents rather than one, since the field need not be the
            // layout's direct child.
            while (parent != null && parent !is TextInputLayout) parent = parent.parent as? View
            (parent as? TextInputLayout)?.let {
                it.error = error
                // Turning the error off when it is null removes the space the error line took.
                it.isErrorEnabled = error != null
            } ?: run { field.error = error }
        }
    }
}
