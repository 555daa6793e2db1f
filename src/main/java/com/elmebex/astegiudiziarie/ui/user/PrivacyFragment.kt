/*
 * Shows the user's three privacy consents as switches, loads their saved state and sends them back
 * on save. setupSwitches reads consent types 1, 2 and 3 from GDPRHelper.types, labels each switch
 * and stores a ConsentTypeBody in its tag. The toggle listeners for types 2 and 3 copy the checked
 * state into that tag object, and onSaveClicked sends all three tag bodies. The tags must exist
 * before consents load or save runs, which the call order in onViewCreated provides.
 */
package com.elmebex.astegiudiziarie.ui.user

import com.elmebex.astegiudiziarie.R
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import com.elmebex.astegiudiziarie.R.id as ViewIds
import com.elmebex.astegiudiziarie.comms.helper.GDPRHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.ConsentTypeBody
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.UserConsent
import util.ViewUtils

class PrivacyFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // With a null parent, the root's layout parameters are not resolved against container.
        return inflater.inflate(R.layout.fragment_privacy, null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Runs first, because applying loaded consents and saving both rely on the tags and
        // listeners it installs.
        setupSwitches()
        bindSaveButton()
        loadUserConsents()
    }

    fun setupSwitches() {
        requireView().findViewById<Button>(ViewIds.button_read_privacy_policy)
            .setOnClickListener(::onPolicyClicked)

        // Consent type 1 is the mandatory privacy consent
        val privacyItem = GDPRHelper.types.first { "${it.id}" == "1" }
        val ssbPrivacy = SpannableStringBuilder()
        // Prefixes the label with a bold "(mandatory) " marker before the HTML description.
        ssbPrivacy.append("(${getString(R.string.mandatory)}) ", StyleSpan(Typeface.BOLD), Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        ssbPrivacy.append(Html.fromHtml(privacyItem.descrizione, Html.FROM_HTML_MODE_LEGACY))
        // The privacy text goes on the read-policy button, not on the switch itself.
        requireView().findViewById<Button>(ViewIds.button_read_privacy_policy).setText(ssbPrivacy)

        val switchPrivacy = requireView().findViewById<Switch>(ViewIds.switch_privacy)
        // No toggle listener is attached to this switch, so its body keeps attivo true whatever
        // state is loaded.
        switchPrivacy.tag = ConsentTypeBody(UserHelper.user?.globalID, privacyItem.id, true)
        ViewUtils.disable(switchPrivacy)

        // first throws if GDPRHelper.types has no entry with id 2. Comparing ids as strings works
        // whatever numeric type id has.
        val aggiornamentiPrivacyItem = GDPRHelper.types.first { "${it.id}" == "2" }
        val switchAggiornamenti = requireView().findViewById<Switch>(ViewIds.switch_aggiornamenti_prodotti)
        val sbAggiornamenti = StringBuilder()
        sbAggiornamenti.append(Html.fromHtml(aggiornamentiPrivacyItem.descrizione, Html.FROM_HTML_MODE_LEGACY))
        sbAggiornamenti.append(" ")
        // obbligatorio!! throws if it is null. For a non-mandatory description "News", the label
        // becomes "News (Facoltativo) ". A mandatory one gets only the trailing space.
        sbAggiornamenti.append("${if (aggiornamentiPrivacyItem.obbligatorio!!) "" else "(Facoltativo)"} ")
        switchAggiornamenti.text = sbAggiornamenti.toString()
        // Starts inactive. onProductUpdatesToggled keeps this same object in step with the switch.
        switchAggiornamenti.tag = ConsentTypeBody(UserHelper.user?.globalID, aggiornamentiPrivacyItem.id, false)
        switchAggiornamenti.setOnCheckedChangeListener(::onProductUpdatesToggled)

        val promozionaliPrivacyItem = GDPRHelper.types.first { "${it.id}" == "3" }
        val switchPromozionali = requireView().findViewById<Switch>(ViewIds.switch_promozionali)
        val sbPromozionali = StringBuilder()
        sbPromozionali.append(Html.fromHtml(promozionaliPrivacyItem.descrizione, Html.FROM_HTML_MODE_LEGACY))
        sbPromozionali.append(" ")
        sbPromozionali.append("${if (promozionaliPrivacyItem.obbligatorio!!) "" else "(Facoltativo)"} ")
        switchPromozionali.text = sbPromozionali.toString()
        switchPromozionali.tag = ConsentTypeBody(UserHelper.user?.globalID, promozionaliPrivacyItem.id, false)
        switchPromozionali.setOnCheckedChangeListener(::onPromotionalToggled)
    }

    private fun bindSaveButton() {
        requireView().findViewById<Button>(ViewIds.button_save).setOnClickListener(::onSaveClicked)
    }

    private fun loadUserConsents() {
        GDPRHelper.getUserConsentStatus(ConsentsLoadCallback())
    }

    /**
     * A function-typed inner class, so it can reach the fragment's view when the answer arrives.
     */
    private inner class ConsentsLoadCallback : (Array<UserConsent>?, ResponseError?) -> Unit {
        override fun invoke(allUserConsents: Array<UserConsent>?, error: ResponseError?) {
            // A null array becomes empty, so an error is still reported even with no consent data.
            applyConsents(allUserConsents ?: emptyArray(), error)
        }

        private fun applyConsents(allUserConsents: Array<UserConsent>, error: ResponseError?) {
            // The answer may come after the user has left the screen.
            if (view == null) return
            // The error is shown, but any consents received are still applied below.
            if (error != null) {
                Snackbar.make(requireView(), error.toFullErrorString(), Snackbar.LENGTH_LONG).show()
            }

            allUserConsents.forEach { it ->
                val switch: Switch? = when (it.idTipoConsenso) {
                    1L -> view?.findViewById(ViewIds.switch_privacy)
                    2L -> view?.findViewById(ViewIds.switch_aggiornamenti_prodotti)
                    3L -> view?.findViewById(ViewIds.switch_promozionali)
                    else -> return@forEach
                }

                // A null attivo counts as unchecked. A change here fires the type 2 and 3
                // listeners, so their tag bodies follow the loaded state.
                switch!!.isChecked = it.attivo == true
            }
        }
    }

    /**
     * Writes into the tag object that onSaveClicked later sends.
     */
    private fun onProductUpdatesToggled(button: CompoundButton, isChecked: Boolean) {
        (requireView().findViewById<Switch>(ViewIds.switch_aggiornamenti_prodotti).tag as ConsentTypeBody).attivo = isChecked
    }

    private fun onPromotionalToggled(button: CompoundButton, isChecked: Boolean) {
        (requireView().findViewById<Switch>(ViewIds.switch_promozionali).tag as ConsentTypeBody).attivo = isChecked
    }

    private fun onPolicyClicked(view: View) {
        // Opens the policy page in whatever app handles ACTION_VIEW for the link.
        val uri = Uri.parse("https://www.auction-portal.example/Home/Privacy")
        val urlIntent = Intent(Intent.ACTION_VIEW, uri)

        startActivity(urlIntent)
    }

    private fun onSaveClicked(view: View) {
        val privacyAccepted = requireView().findViewById<Switch>(ViewIds.switch_privacy).isChecked

        // Saving is blocked until the privacy switch is on, and no request is sent.
        if (!privacyAccepted) {
            Snackbar.make(
                requireView(),
                getString(R.string.you_need_to_consent_to_privacy_policy),
                Snackbar.LENGTH_LONG
            ).show()
            return
        }

        // Dims the button and stops clicks, so a second save cannot start while one is pending.
        val disableButton: (View.() -> Unit) = fun View.() {
            isClickable = false
            alpha = 0.2f
        }

        requireView().findViewById<Button>(ViewIds.button_save).disableButton()

        GDPRHelper.saveConsents(
            requireView().findViewById<Switch>(ViewIds.switch_privacy).tag as ConsentTypeBody,
            requireView().findViewById<Switch>(ViewIds.switch_aggiornamenti_prodotti).tag as ConsentTypeBody,
            requireView().findViewById<Switch>(ViewIds.switch_promozionali).tag as ConsentTypeBody,
        ) { error: ResponseError? ->
            val saveButton = requireView().findViewById<Button>(ViewIds.button_save)
            // Re-enables the button on both success and failure.
            saveButton.isClickable = true
            saveButton.alpha = 1f

            if (error == null) {
                // Anchored to the activity's content view so the message stays visible after this
                // fragment is popped.
                Snackbar.make(
                    requireActivity().findViewById(android.R.id.content),
                    R.string.data_successfully_saved,
                    Snackbar.LENGTH_LONG
                ).show()
                findNavController().popBackStack()
            } else Snackbar.make(requireView(), error.toFullErrorString(), Snackbar.LENGTH_LONG).show()
        }
    }
}
