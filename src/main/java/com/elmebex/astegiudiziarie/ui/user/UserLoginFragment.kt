/*
 * Runs the login screen: it checks the typed credentials, sends them through UserHelper, and turns
 * the reply into navigation, a dialog or a snackbar. setupViews wires the toolbar and buttons once
 * the view exists, and the click handlers live in the companion object, so each one gets the
 * fragment passed in explicitly. Each network call gets a small callback object that holds the
 * fragment. Each callback first checks that the view still exists before touching the UI. Routing
 * after a successful login depends on the main-redirect extra on the host activity's intent, which
 * this code reads in two places and removes after use.
 */
package com.elmebex.astegiudiziarie.ui.user

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.preference.PreferenceManager

import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.UserLogin
import com.elmebex.astegiudiziarie.ui.home.MainActivity

import constants.PreferenceKeys

import app.network.TextValidation

import dialogs.PasswordResetDialog

import java.net.HttpURLConnection

class UserLoginFragment : Fragment() {

    private fun setupViews()
    {
        // With no main-redirect extra, the toolbar behaves like Back; with the extra, it opens
        // MainActivity instead. Only whether the extra is present matters here, so an extra set to
        // false still opens MainActivity.
        requireView().findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { view ->
            val intent = requireActivity ().intent

            if (! intent.hasExtra(PreferenceKeys.mainRedirectExtra())) {
                requireActivity().onBackPressed()
            } else {
                startActivity(
                    Intent(requireActivity(), MainActivity::class.java)
                        .putExtra(PreferenceKeys.showMainExtra(), true)
                )
            }
        }
        // Builds the signup button label with only the signup word in bold. For example, a
        // 20-character prefix including the trailing space and an 8-character signup word give a
        // bold span from 20 to 28. Because the span is inclusive at its start and exclusive at its
        // end, text inserted at 20 becomes bold and text appended at 28 does not.
        run {
            val signup =
                SpannableStringBuilder()
            signup.append("${requireContext().getString(R.string.not_registered_yet)} ")
            // the span starts at the current length, before the signup text is appended
            signup.setSpan(
                StyleSpan(Typeface.BOLD),
                signup.length,
                signup.apply {
                    append(requireContext().getString(R.string.signup))
                }.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            requireView().findViewById<Button>(R.id.button_signup).apply {
                text = signup
                // A View keeps only one click listener, so the listener set further down on the
                // same button replaces this one.
                setOnClickListener { onSignupClick(it) }
            }
        }
        // set button click Listeners
        requireView().findViewById<AppCompatButton>(R.id.button_login).setOnClickListener { onLoginClick(this, it) }
        requireView().findViewById<AppCompatButton>(R.id.button_signup)
            .setOnClickListener {
                // show a signup fragment to create a new account
                findNavController().navigate(R.id.action_userLoginFragment_to_userSignupFragment)
            }

        requireView().findViewById<AppCompatButton>(R.id.button_forgot_password).setOnClickListener { onForgotPasswordClick(this, it) }
    }

    /**
     * Returns the dialog, which is already showing. The positive button dismisses it and requests
     * a new confirmation email; the negative button has no listener and only closes the dialog.
     */
    private fun showEmailConfirmationDialog(): AlertDialog
    {
        return AlertDialog.Builder(requireActivity())
            .setTitle(getString(R.string.attenzione))
            .setMessage(R.string.registration_email_confirmation_login)
            .setPositiveButton(R.string.send_email) {dialog, which ->  onSendEmailConfirmation(this, dialog, which) }
            .setNegativeButton("Chiudi", null)
            .show()
    }

    /**
     * Each callback holds the fragment and does nothing if the response arrives after the
     * fragment has lost its view (the user has left the screen).
     */
    private class PasswordResetCallback(private val fragment: UserLoginFragment) : (Boolean, ResponseError?) -> Unit
    {
        // The function-type interface lets UserHelper call this object like a lambda; it just
        // forwards to onPasswordResetResponse.
        override fun invoke(registered: Boolean, error: ResponseError?)
        {
            onPasswordResetResponse(registered, error)
        }

        // Both dismiss handlers ignore which, since the dialog has a single OK button.
        private fun dismissSuccessDialog(dialog: DialogInterface, which: Int)
        {
            dialog.dismiss()
        }

        private fun dismissErrorDialog(dialog: DialogInterface, which: Int)
        {
            dialog.dismiss()
        }

        private fun onPasswordResetResponse(registered: Boolean, error: ResponseError?)
        {
            if (fragment.view == null) return

            val builder: androidx.appcompat.app.AlertDialog.Builder

            val clickListener: DialogInterface.OnClickListener

            // A success shows a dialog that cannot be cancelled. A 401 builds a similar dialog,
            // while every other failure shows a snackbar and returns.
            if (registered)
            {
                builder = androidx.appcompat.app.AlertDialog.Builder(fragment.requireActivity())
                    .setTitle(fragment.getString(R.string.request_sent))
                    .setMessage(fragment.getString(R.string.request_sent_password_explanation))

                clickListener = DialogInterface.OnClickListener(::dismissSuccessDialog)
            }
            else
            {
                // Not registered and no error: nothing is shown.
                if (error == null)
                    return

                when(error.code)
                    {
                        HttpURLConnection.HTTP_UNAUTHORIZED ->
                        {
                            builder = androidx.appcompat.app.AlertDialog.Builder(fragment.requireActivity())
                                .setTitle(R.string.warning)
                                .setMessage(fragment.getString(R.string.laccount_non_e_stato_trovato))

                            clickListener = DialogInterface.OnClickListener(::dismissErrorDialog)
                        }

                        HttpURLConnection.HTTP_CONFLICT, HttpURLConnection.HTTP_NOT_FOUND ->
                        {
                            // A 409 or 404 shows the server's message, so a non-null message is
                            // required here, because !! throws otherwise.
                            Snackbar.make(fragment.requireView(), error.message!!, Snackbar.LENGTH_LONG).show()
                            return
                        }

                        HttpURLConnection.HTTP_INTERNAL_ERROR ->
                        {
                            Snackbar.make(fragment.requireView(), R.string.service_temporarily_unavailable_please_try_later, Snackbar.LENGTH_LONG).show()
                            return
                        }

                        else ->
                        {
                            Snackbar.make(fragment.requireView(), error.message!!, Snackbar.LENGTH_LONG).show()
                            return
                        }
                    }
            }
            // The compiler allows this because builder and clickListener are assigned exactly on
            // the two paths that reach here: success and 401.
            builder
                .setPositiveButton(android.R.string.ok, clickListener)
                .setCancelable(false)
                .show()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_user_login, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // setupViews uses requireView, so it must run here and not in onCreateView, where the view
        // is not yet set.
        setupViews()
    }

    private class ConfirmationEmailCallback(private val fragment: UserLoginFragment) : (ResponseError?) -> Unit
    {
        override fun invoke(error: ResponseError?)
        {
            // Like the other callbacks, this skips all work once the view is gone, so requireView
            // below cannot throw.
            if (fragment.view == null) return

            // The saved email is removed from preferences and from the in-memory cache whether or
            // not the send succeeded.
            PreferenceManager.getDefaultSharedPreferences(fragment.requireActivity())
                .edit().remove(PreferenceKeys.savedEmailKey()).apply()

            PreferenceKeys.cachedEmail = ""

            // On error, the server message is shown if there is one, otherwise a generic error
            // text.
            if (error != null)
                Snackbar.make(
                    fragment.requireView(),
                    error.message ?: fragment.getString(R.string.unexpected_error),
                    Snackbar.LENGTH_LONG
                ).show()
            else
                Snackbar.make(
                    fragment.requireView(),
                    fragment.getString(R.string.email_inviata_con_successo),
                    Snackbar.LENGTH_LONG
                ).show()
        }
    }

    private class LoginResponseCallback(private val fragment: UserLoginFragment) :
        (UserHelper.LOGIN_RESPONSE, ResponseError?) -> Unit
    {

        override fun invoke(loginResponse: UserHelper.LOGIN_RESPONSE, error: ResponseError?)
        {
            onLoginResponse(loginResponse, error)
        }

        // Clicking the forgot-password button runs the same path as a user tap, so the reset
        // dialog opens prefilled with the current username field.
        private fun redirectToForgotPassword(dialog: DialogInterface, which: Int)
        {
            dialog.dismiss()

            fragment.requireView().findViewById<AppCompatButton>(R.id.button_forgot_password).performClick()
        }

        private fun onLoginResponse(loginResponse: UserHelper.LOGIN_RESPONSE, error: ResponseError?)
        {
            if (fragment.view == null) return

            fun showSnackbar(message: String) = Snackbar.make(fragment.requireView(), message, Snackbar.LENGTH_LONG).show()

            // Any error ends the handling here, so the success routing below runs only when error
            // is null.
            if (error != null) {
                // Only a 403 looks at the LOGIN_RESPONSE value. Every other error code shows the
                // invalid-credentials toast, whatever loginResponse is.
                when(error.code) {
                    HttpURLConnection.HTTP_FORBIDDEN -> {
                        when (loginResponse) {
                            // A 403 with EmailToBeConfirmed offers to resend the confirmation
                            // email, and ExpiredPassword leads to the password reset.
                            UserHelper.LOGIN_RESPONSE.EmailToBeConfirmed -> fragment.showEmailConfirmationDialog()

                            UserHelper.LOGIN_RESPONSE.ExpiredPassword ->
                                AlertDialog.Builder(fragment.requireActivity())
                                    .setTitle(fragment.getString(R.string.attenzione))
                                    .setMessage(fragment.getString(R.string.e_necessario_reimpostare_la_password))
                                    .setPositiveButton("Ok", ::redirectToForgotPassword)
                                    .show()

                            else -> showSnackbar(fragment.getString(R.string.credenziali_non_riconosciute))
                        }
                    }

                    else -> Toast.makeText(
                        fragment.requireActivity(),
                        fragment.getString(R.string.invalid_credentials),
                        Toast.LENGTH_LONG
                    ).show()
                }

                return
            }

            // Success also requires the logged-in user to have a confirmed email. A null user or
            // an unconfirmed email shows the confirmation dialog instead.
            if (UserHelper.user?.emailConfirmed == true) {
                val intent = fragment.requireActivity().intent

                // Here the extra must be true, unlike the toolbar check, which only asks whether
                // it exists.
                if (intent.getBooleanExtra(PreferenceKeys.mainRedirectExtra(), false)) {
                    // After removal, the toolbar navigation on this activity falls back to plain
                    // Back behaviour.
                    fragment.requireActivity().intent.removeExtra(PreferenceKeys.mainRedirectExtra())

                    fragment.startActivity(
                        Intent(
                            fragment.requireActivity(),
                            MainActivity::class.java
                        )
                            .putExtra(PreferenceKeys.showMainExtra(), true)
                    )

                } else {
                    fragment.requireActivity().run {
                        // RESULT_OK tells the activity that opened this screen that the login
                        // succeeded before the screen closes.
                        setResult(Activity.RESULT_OK)

                        finish()
                    }
                }
            } else {
                fragment.showEmailConfirmationDialog()
            }
        }
    }

    /**
     * Companion functions have no fragment instance of their own, so each one receives the
     * fragment it acts on.
     */
    companion object
    {
        private fun onSignupClick(view: View)
        {

        }

        private fun onLoginClick(fragment: UserLoginFragment, view: View)
        {
            // If TextValidation rejects either field, nothing is sent.
            if (! TextValidation.validate(
                    fragment.requireContext(),
                    fragment.requireView().findViewById(R.id.username),
                    fragment.requireView().findViewById(R.id.password)
                )
            ) return

            fragment.run {
                val username = requireView().findViewById<TextInputEditText>(R.id.username).text.toString().trim()
                // Both values are trimmed, so leading and trailing spaces are removed from the
                // password too before it is sent.
                val password = requireView().findViewById<TextInputEditText>(R.id.password).text.toString().trim()

                UserHelper.login(
                    UserLogin
                        .newInstance(username, password),
                    LoginResponseCallback(fragment)
                )
            }
        }

        private fun onSendEmailConfirmation(fragment: UserLoginFragment, dialog: DialogInterface, which: Int)
        {
            dialog.dismiss()

            val emailOrUsername = fragment.requireView().findViewById<TextInputEditText>(R.id.username).text.toString().trim()

            // The request carries no email or username argument, only the callback.
            UserHelper.sendConfirmationEmail(ConfirmationEmailCallback(fragment))
        }

        private fun onForgotPasswordClick(fragment: UserLoginFragment, view: View)
        {
            // The username text goes untrimmed into the dialog arguments under the email key.
            val arguments = bundleOf(PreferenceKeys.emailKey() to
                    fragment.requireView().findViewById<TextInputEditText>(R.id.username).text.toString())

            // The dialog is shown on the activity's fragment manager, tagged with its class name,
            // and it reports back through PasswordResetCallback.
            PasswordResetDialog
                .newInstance(arguments, PasswordResetCallback(fragment))
                .show(fragment.requireActivity().supportFragmentManager,
                    PasswordResetDialog::class.java.simpleName)
        }
    }
}
