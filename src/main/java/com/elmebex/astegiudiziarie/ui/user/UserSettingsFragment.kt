/*
 * Drives the user profile and settings screen. After the layout is inflated, onViewCreated shows
 * the host activity's toolbar, writes the version text, fills the user section from UserHelper's
 * login state and wires every button. Each time the fragment starts, onStart asks
 * AreaGeograficaHelper for data and shows only failures. The login button starts UserHostActivity
 * for a result, and onActivityResult refreshes the user section when that request comes back with
 * RESULT_OK. The other buttons hand off to email, share, browser, web view and PDF viewer intents.
 */
package com.elmebex.astegiudiziarie.ui.user

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.AreaGeograficaHelper
import com.elmebex.astegiudiziarie.comms.helper.GDPRHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import com.elmebex.astegiudiziarie.ui.utils.WebViewActivity
import constants.PreferenceKeys
import app.network.DeviceInfo
import app.network.VersionFormatter

class UserSettingsFragment : Fragment() {

    /**
     * Tags the login launch in updateUserSection so that the when in onActivityResult can
     * recognise its result.
     */
    private val userHostRequestCode = 1937

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? =

        inflater.inflate(R.layout.fragment_user_settings, null, false)

    override fun onStart() {
        super.onStart()
        // The callback gets an error or null. Null means success and shows nothing, and any data
        // loaded is not used here.
        AreaGeograficaHelper.getData {
            if (it != null) {
                Snackbar.make(requireView(), it.toFullErrorString(), Snackbar.LENGTH_LONG).show()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The cast requires MainActivity as the host. Any other activity makes it throw before the
        // toolbar is touched.
        requireActivity().let { activity ->
            (activity as MainActivity).findViewById<Toolbar>(R.id.toolbar).apply {
                visibility = View.VISIBLE
                title = getString(R.string.profile)
                val toolbarTitle = findViewById<TextView>(R.id.title_tv)
                // The safe call skips toolbars whose layout has no title_tv.
                toolbarTitle?.visibility = View.GONE
            }
            // showVersion ends by calling updateUserSection, so the user panels are set before the
            // listeners below are attached.
            showVersion()
            setupListeners()
        }
    }

    private fun showVersion() {
        // The template gets app_version filled in first. VersionFormatter then receives the whole
        // text and decides the final string.
        requireView().findViewById<TextView>(R.id.version).text =
            VersionFormatter.instance.formatVersion(
                OIApplication.context,
                String.format("Example App\nCopyright 1995-2021 portal.example\n%s",
                OIApplication.context.getString(R.string.app_version)))
        updateUserSection()
    }

    private fun updateUserSection() {
        // Chooses between the logged-in panels (profile, e-mail confirmation) and the login button
        // panel.
        if (UserHelper.isUserLogged()) {
            requireView().findViewById<ConstraintLayout>(R.id.layout_profile_edit).visibility = View.VISIBLE
            requireView().findViewById<ConstraintLayout>(R.id.layout_confirm_email).visibility = View.VISIBLE
            requireView().findViewById<LinearLayout>(R.id.layout_login_button).visibility = View.GONE
            // Decides the final visibility of the confirmation row, overriding the line two above.
            // A null user or a null flag counts as unconfirmed, so the row stays visible.
            requireView().findViewById<ConstraintLayout>(R.id.layout_confirm_email).visibility = if (UserHelper.user?.emailConfirmed == true) View.GONE else View.VISIBLE
            // With nome "A" and cognome "B" this shows "A B". If user or userInfo is null, the
            // text is set to null and the view shows nothing.
            requireView().findViewById<TextView>(R.id.user_name).text = UserHelper.user?.userInfo?.run {
                String.format("%s %s", nome, cognome)
            }
            requireView().findViewById<TextView>(R.id.user_email).text =
                UserHelper.user?.email
            requireView().findViewById<TextView>(R.id.profile_not_completed_yet_tv).visibility = View.GONE
        }
        else {
            requireView().findViewById<ConstraintLayout>(R.id.layout_profile_edit).visibility = View.GONE
            requireView().findViewById<ConstraintLayout>(R.id.layout_confirm_email).visibility = View.GONE
            requireView().findViewById<LinearLayout>(R.id.layout_login_button).visibility = View.VISIBLE
            // The listener is attached only while logged out. The login outcome returns through
            // onActivityResult using userHostRequestCode.
            requireView().findViewById<Button>(R.id.button_login).setOnClickListener {
                startActivityForResult(Intent(requireActivity(), UserHostActivity::class.java), userHostRequestCode)
            }
        }
    }

    private fun shareApp() {
        // Started without a chooser. Any app accepting plain text can receive the body.
        val shareIntent = Intent(Intent.ACTION_SEND)
        shareIntent.type = "text/plain"
        val shareBody = "Scarica Example App per iOS su: https://apps.apple.com/us/app/example-app/id000000000 o per Android su: https://play.google.com/store/apps/details?id=com.example.app"
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody)
        startActivity(shareIntent)
    }

    private fun sendProblemReportEmail() {
        // The placeholders of email_error_subject are filled in order: first the formatted
        // version, then the device description.
        val uriString = String.format(
            OIApplication.context.getString(R.string.email_error_subject),
            VersionFormatter.instance.formatVersion(OIApplication.context, OIApplication.context.getString(R.string.app_version)),
            DeviceInfo.instance.deviceDescription(OIApplication.context)
        )

        val sendingIntent = Intent(Intent.ACTION_SEND)
        // The rfc822 type limits receivers to mail-capable apps. EXTRA_EMAIL must be an array,
        // hence arrayOf.
        sendingIntent.type = "message/rfc822"
        sendingIntent.putExtra(Intent.EXTRA_EMAIL, arrayOf(PreferenceKeys.extraKeys.getSupportEmail()))
        sendingIntent.putExtra(Intent.EXTRA_SUBJECT, uriString)
        startActivity(sendingIntent)
    }

    private fun openPrivacyInformation() {
        // On an error, a snackbar shows it and the labelled return exits the lambda with Unit, so
        // no viewer is opened.
        GDPRHelper.getPrivacy { privacyVersion, responseError ->
            responseError?.run {
                Snackbar.make(requireView(), this.toString(), Snackbar.LENGTH_LONG).show()
                return@getPrivacy Unit
            }
            val intent = Intent(Intent.ACTION_VIEW)
            intent.putExtra(Intent.EXTRA_MIME_TYPES, "application/pdf")
            intent.type = "application/pdf"
            intent.data = Uri.parse(privacyVersion?.urlInformativa)
            // Wrapped in a chooser titled choose_application, so the user picks the viewer every
            // time.
            startActivity(
                Intent.createChooser(
                    intent,
                    getString(R.string.choose_application)
                )
            )
        }
    }

    private fun setupListeners() {
        // Moves to the profile screen through the navigation graph action from settings.
        requireView().findViewById<ConstraintLayout>(R.id.layout_profile_edit).setOnClickListener {
            findNavController().navigate(R.id.action_navigation_settings_to_userProfileFragment)
        }
        requireView().findViewById<Button>(R.id.button_send_confirmation_email).setOnClickListener {
            // Only send when the logged user has an e-mail address
            UserHelper.user?.email?.let { email ->
                UserHelper.sendConfirmationEmail {
                    if (it != null) {
                        // Falls back to unexpected_error when the error has no message.
                        Snackbar.make(requireView(), it.message ?: getString(R.string.unexpected_error), Snackbar.LENGTH_LONG).show()
                    }
                    else {
                        Snackbar.make(requireView(), getString(R.string.email_inviata_con_successo), Snackbar.LENGTH_LONG).show()
                    }
                }
            }
        }
        requireView().findViewById<AppCompatButton>(R.id.button_crafted_with_love).setOnClickListener {
            // FLAG_ACTIVITY_NEW_TASK opens the browser in its own task, not on this activity's
            // stack.
            startActivity(Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).setData(Uri.parse("https://www.developer.example")))
        }
        requireView().findViewById<Button>(R.id.button_report_a_problem).setOnClickListener {
            sendProblemReportEmail()
        }
        requireView().findViewById<Button>(R.id.button_about_us).setOnClickListener {
            // WebViewActivity reads the full address under urlExtraKey. The two parts are joined
            // by the %s%s format.
            startActivity(Intent(requireActivity(), WebViewActivity::class.java).putExtra(
                PreferenceKeys.extraKeys.urlExtraKey,
                String.format(
                    "%s%s",
                    "https://www.portal.example",
                    "/Home/ChiSiamo?noMaster=true"
                )))
        }
        requireView().findViewById<Button>(R.id.button_share_this_app).setOnClickListener {
            shareApp()
        }
        requireView().findViewById<Button>(R.id.button_terms_and_conditions).setOnClickListener {
            openPrivacyInformation()
        }
        requireView().findViewById<Button>(R.id.button_about_us).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.button_report_a_problem).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.button_replay_onboarding).visibility = View.GONE
        requireView().findViewById<Button>(R.id.button_copyrights).visibility = View.GONE
        requireView().findViewById<Button>(R.id.button_terms_and_conditions).visibility = View.VISIBLE
        requireView().findViewById<Button>(R.id.button_share_this_app).visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled or failed results and unknown request codes are ignored, so the user section
        // keeps its current state.
        if (resultCode == Activity.RESULT_OK) {
            when(requestCode) {
                userHostRequestCode -> updateUserSection()
            }
        }
    }
}
