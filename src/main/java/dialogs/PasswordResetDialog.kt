/*
 * Reads an e-mail, validates it with TextValidation and posts a reset request through
 * CommsHelper.client. The confirm button is disabled while the call runs. On an answer or a
 * failure, finish dismisses the dialog if it is still attached and then calls the callback, either
 * with the registered flag parsed from a 200 body or with a ResponseError.
 */
package dialogs

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.fragment.app.DialogFragment
import app.network.TextValidation
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.Calls
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.google.android.material.textfield.TextInputEditText
import constants.PreferenceKeys
import okhttp3.ResponseBody
import org.json.JSONObject
import java.net.HttpURLConnection
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Asks for the account's e-mail and sends the password-reset request. The callback gets
 * (registered, null) on 200 and (false, error) otherwise; cancelling calls nothing.
 */
class PasswordResetDialog : DialogFragment() {
    companion object {
        /** The bundle may carry the e-mail to prefill under PreferenceKeys.emailKey(). */
        fun newInstance(bundle: Bundle?, callback: (Boolean, ResponseError?) -> Unit): PasswordResetDialog {
            val dialog = PasswordResetDialog()
            // Arguments survive fragment recreation, so the e-mail to prefill is restored with
            // them.
            dialog.arguments = bundle
            dialog.callback = callback
            return dialog
        }
    }

    /** Held only in this field, not in arguments. */
    lateinit var callback: (Boolean, ResponseError?) -> Unit

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_password_reset, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Prefills only on first creation. After a restore, the field's own saved text is kept
        // rather than overwritten by the argument.
        if (savedInstanceState == null) {
            view.findViewById<TextInputEditText>(R.id.email).setText(arguments?.getString(PreferenceKeys.emailKey())?.trim())
        }
        view.findViewById<Button>(R.id.buttonCancel).setOnClickListener { dismiss() }
        view.findViewById<Button>(R.id.buttonConfirm).setOnClickListener { onSendClick(it) }
    }

    private fun onSendClick(button: View) {
        val field = requireView().findViewById<TextInputEditText>(R.id.email)
        // An invalid address stops here: no request is sent and the button stays enabled.
        if (!TextValidation.validate(requireContext(), field)) return

        // Disabled before enqueueing so that repeated taps do not send several requests. The
        // button is never re-enabled, because finish dismisses the dialog.
        button.isEnabled = false
        CommsHelper.client.resetPassword(Calls.PasswordResetRequestBody(field.text.toString().trim()))
            .enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        // A missing or non-JSON body gives false instead of throwing, because both
                        // the !! and the parse run inside runCatching. optBoolean also gives false
                        // when the registered key is absent.
                        val registered = runCatching {
                            JSONObject(response.body()!!.string()).optBoolean("registered")
                        }.getOrDefault(false)
                        finish(registered, null)
                    } else {
                        // Any status other than 200, including other 2xx codes, is reported as an
                        // error built from the response.
                        finish(false, ResponseError.newInstance(response))
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                    // Network failures get the generic code, with the exception's message or, when
                    // that is null, its toString.
                    finish(false, ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString()))
                }
            })
    }

    private fun finish(registered: Boolean, error: ResponseError?) {
        // isAdded skips the dismiss once the fragment is detached. The state-loss variant lets an
        // answer that arrives after onSaveInstanceState still close the dialog. The callback runs
        // in either case.
        if (isAdded) dismissAllowingStateLoss()
        callback(registered, error)
    }
}
