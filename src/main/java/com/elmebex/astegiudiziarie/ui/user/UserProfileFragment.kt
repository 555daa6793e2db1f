/*
 * Shows the user returned by UserHelper.getUser() in an editable form and sends the edits back
 * through UserHelper. It also offers logout, account deletion, password change and navigation to
 * privacy settings. onViewCreated fills the fields and wires the buttons, and onStart loads the
 * user-type and professional-category lists that the two choice dialogs need. The chosen objects
 * are kept in view tags: the birth Calendar, civil status, Sesso, user type and category. On save,
 * saveFormToUserInfo copies those tags and the text fields into the user info before the update
 * request. Place fields are picked in a separate selection activity, and an OK result redraws them
 * from the stored user info.
 */
package com.elmebex.astegiudiziarie.ui.user

import account.ChangePasswordDialog
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.AreaGeograficaHelper
import com.elmebex.astegiudiziarie.comms.helper.CategorieUtenteHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologieUtenteHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.CategoriaUtente
import com.elmebex.astegiudiziarie.comms.model.Comune
import com.elmebex.astegiudiziarie.comms.model.IdAndDescription
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.Sesso
import com.elmebex.astegiudiziarie.comms.model.TipologiaUtente
import com.elmebex.astegiudiziarie.comms.model.UserInfo
import com.elmebex.astegiudiziarie.ui.areegeografiche.NationSelectionListFragment
import com.elmebex.astegiudiziarie.ui.areegeografiche.NationsSelectionActivityHost
import app.network.BackgroundExecutor
import dialogs.DatePickerDialog
import constants.ExtraKeys
import com.elmebex.astegiudiziarie.utils.DateFormatter
import app.helpers.CivilStatusHelper
import java.util.Calendar
import java.util.Date

class UserProfileFragment : Fragment() {

    /**
     * Registered in onCreateView. Every nation, province and city picker is launched through it
     * via launchPlaceSelection, and only an OK result leads to updateLocationFields.
     */
    private lateinit var placeSelectionLauncher: ActivityResultLauncher<Intent>
    /**
     * Assigned only when loadProfileOptions gets a successful response. The dialog's `which` index
     * is resolved against this array, so its order must match the labels built from it.
     */
    private lateinit var tipologieUtente: Array<TipologiaUtente>
    /**
     * Assigned only when loadProfileOptions gets a successful category response.
     * onCategoriaSelected indexes it with the position chosen in the dialog built from the same
     * array.
     */
    private lateinit var categorieUtente: Array<CategoriaUtente>

    init {
        UserHelper.getUser()
    }


    /**
     * Makes the change-password and logout buttons visible and attaches every button click. The
     * two choice buttons get the stored TipologiaUtente and CategoriaUtente as tags, which
     * onSaveMenuClick validates and saveFormToUserInfo copies back. When the user has none, the
     * tag stays null. This runs after populateForm, so the category label written there is
     * replaced here.
     */
    private fun bindUserButtons() {
        requireView().findViewById<Button>(R.id.button_change_password).visibility = View.VISIBLE

        UserHelper.getUser()?.userInfo?.tipologiaUser?.let { tipologiaUser ->
            requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente).tag =
                tipologiaUser
            requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente).text =
                tipologiaUser.description
        }
        requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente)
            .setOnClickListener { view -> showTipologiaDialog(view) }

        UserHelper.getUser()?.userInfo?.categoria?.let { categoria ->
            requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente).tag =
                categoria
            requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente).text =
                categoria.descrizioneBreve
        }
        requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente)
            .setOnClickListener { view -> showCategoriaDialog(view) }

        requireView().findViewById<Button>(R.id.button_delete_account)
            .setOnClickListener { view -> showDeleteAccountDialog(view) }
        val logoutButton = requireView().findViewById<Button>(R.id.button_logout)
        logoutButton.visibility = View.VISIBLE
        // The button itself is passed along so the dialog can block further taps until it is
        // closed.
        logoutButton.setOnClickListener { view -> showLogoutDialog(logoutButton, view) }
        requireView().findViewById<Button>(R.id.button_change_password)
            .setOnClickListener { view -> openChangePassword(view) }
        requireView().findViewById<Button>(R.id.button_privacy_management)
            .setOnClickListener { view -> openPrivacy(view) }
    }

    /**
     * This opens nothing until loadProfileOptions has filled tipologieUtente.
     */
    private fun showTipologiaDialog(view: View) {
        if (!::tipologieUtente.isInitialized) return
        val tipologie = tipologieUtente.map { it.description }.toTypedArray()
        // The -1 means no item starts checked. setCancelable(false) means only Cancel or picking
        // an item closes the dialog, and picking goes through onTipologiaSelected.
        android.app.AlertDialog.Builder(requireActivity())
            .setTitle(R.string.category)
            .setSingleChoiceItems(tipologie, -1) { dialog, which ->
                onTipologiaSelected(dialog, which)
            }
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(false)
            .show()

        // preselect the first tipologia when none has been chosen yet
        val button = requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente)
        // This runs right after show(), while the dialog is still open, so the first type is
        // already on the button and in its tag. If the user then presses Cancel, that first type
        // stays, and it passes the save check.
        if (button.tag == null && button.text.isNullOrEmpty()) {
            button.text = tipologieUtente[0].description
            button.tag = tipologieUtente[0]
        }
    }

    /**
     * The category button is enabled only for the type whose description is exactly
     * "Professionista", and is dimmed to 0.2 alpha for any other type. The category tag is cleared
     * on every type choice, even when the same type is picked again. A professional must therefore
     * pick a category again before saving. For any other type, the null category is what
     * saveFormToUserInfo writes.
     */
    private fun onTipologiaSelected(dialog: DialogInterface, which: Int) {
        val tipologia = tipologieUtente[which]
        val isProfessionista = tipologia.description == "Professionista"
        requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente).also {
            it.isEnabled = isProfessionista
            it.alpha = if (isProfessionista) 1f else 0.2f
        }
        requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente).also {
            it.text = tipologia.description
            it.tag = tipologia
        }
        requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente).also {
            it.tag = null
            it.text = it.context.getString(R.string.tipologia_professionista)
        }
        dialog.dismiss()
    }

    /**
     * This opens nothing until loadProfileOptions has filled categorieUtente. The dialog lists the
     * full descrizione, while bindUserButtons labels the button with descrizioneBreve.
     */
    private fun showCategoriaDialog(view: View) {
        if (!::categorieUtente.isInitialized) return
        val categorie = categorieUtente.map { it.descrizione }.toTypedArray()
        android.app.AlertDialog.Builder(requireActivity())
            .setTitle(R.string.tipologia_professionista)
            .setSingleChoiceItems(categorie, -1) { dialog, which ->
                onCategoriaSelected(dialog, which)
            }
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(false)
            .show()
    }

    /**
     * The button label becomes the full descrizione here, so it differs from the short label
     * bindUserButtons shows at start.
     */
    private fun onCategoriaSelected(dialog: DialogInterface, which: Int) {
        val categoria = categorieUtente[which]
        requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente).also {
            it.tag = categoria
            it.text = categoria.descrizione
        }
        dialog.dismiss()
    }

    /**
     * The dialog cannot be dismissed by back or an outside tap. Only "Remove" starts the deletion.
     */
    private fun showDeleteAccountDialog(view: View) {
        AlertDialog.Builder(requireActivity())
            .setTitle(getString(R.string.delete))
            .setMessage(getString(R.string.user_delete_explanation))
            .setPositiveButton(getString(R.string.remove)) { dialog, which ->
                confirmDeleteAccount(dialog, which)
            }
            .setNegativeButton(getString(R.string.i_changed_my_mind), null)
            .setCancelable(false)
            .show()
    }

    /**
     * The callback can arrive after the view is gone, so it returns early when view is null. This
     * keeps requireActivity and findNavController from running on a destroyed screen. On success
     * it shows the removal notice and leaves the profile. On failure it shows the error text and
     * stays.
     */
    private fun confirmDeleteAccount(dialog: DialogInterface, which: Int) {
        UserHelper.deleteAccount { e: ResponseError? ->
            if (view == null) return@deleteAccount Unit
            if (e != null) {
                Toast.makeText(requireActivity(), e.toString(), Toast.LENGTH_SHORT).show()
            } else {
                Toast.makeText(
                    requireActivity(),
                    getString(R.string.user_removal_post_explanation),
                    Toast.LENGTH_SHORT
                ).show()
                findNavController().popBackStack()
            }
        }
    }

    /**
     * The button stops taking clicks while the dialog is up, so repeated taps cannot stack
     * dialogs. Back or an outside tap restores it through the cancel listener, and the Cancel
     * button restores it through onLogoutCancel. On the Logout path it is restored only when the
     * logout callback returns while the view still exists.
     */
    private fun showLogoutDialog(button: Button, view: View) {
        button.isClickable = false
        AlertDialog.Builder(requireContext())
            .setMessage(button.context.getString(R.string.disconnect_user))
            .setNegativeButton(android.R.string.cancel) { dialog, which ->
                onLogoutCancel(button, dialog, which)
            }
            .setPositiveButton(
                button.context.getString(R.string.logout)
            ) { dialog, which -> performLogout(dialog, which) }
            .setOnCancelListener { button.isClickable = true }
            .show()
    }

    private fun onLogoutCancel(button: Button, dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        button.isClickable = true
    }

    /**
     * The dialog is dismissed before the request starts, so it is not left over the screen while
     * the request runs. On success the profile is popped. On error a long toast shows the error
     * and the screen stays.
     */
    private fun performLogout(dialog: DialogInterface, which: Int) {
        dialog.dismiss()
        UserHelper.logout { e: ResponseError? ->
            if (view == null) return@logout
            requireView().findViewById<Button>(R.id.button_logout).isClickable = true
            if (e != null) {
                Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_LONG)
                    .show()
            } else {
                findNavController().popBackStack()
            }
        }
    }

    /**
     * Shown on the activity's fragment manager, not this fragment's, under the tag
     * ChangePasswordDialog provides.
     */
    private fun openChangePassword(view: View) {
        val dialog = ChangePasswordDialog()
        dialog.show(
            requireActivity().getSupportFragmentManager(),
            ChangePasswordDialog.tag()
        )
    }

    private fun openPrivacy(view: View) {
        // Uses the navigation action from this fragment to the privacy screen, so it only works
        // while this fragment is the current destination.
        findNavController()
            .navigate(R.id.action_userProfileFragment_to_privacyFragment)
    }

    /**
     * A picker's return refills the place fields from the stored user, so the foreign places typed
     * on the screen are kept there first, as saving keeps them.
     */
    private fun launchPlaceSelection(intent: Intent) {
        UserHelper.getUser()?.userInfo?.let { keepForeignPlaces(it) }
        placeSelectionLauncher.launch(intent)
    }

    /** Copies the foreign places typed on the screen into the user info. */
    private fun keepForeignPlaces(userInfo: UserInfo) {
        // As for the place of birth below: with a comune id the field shows its label, which is
        // not a foreign locality.
        if (userInfo.idComuneResidenza == null) {
            userInfo.localitaEsteraResidenza =
                requireView().findViewById<TextInputEditText>(R.id.city_of_residence).getText()
                    .toString().trim()
        }

        if (userInfo.idComuneNascita == null) {
            userInfo.localitaEsteraNascita =
                requireView().findViewById<TextInputEditText>(R.id.place_of_birth).getText()
                    .toString()
        }
    }

    /**
     * The launcher wraps a plain StartActivityForResult contract, so the picker's answer comes
     * only as a result code.
     */
    private fun registerPlaceSelectionLauncher() {
        placeSelectionLauncher = this.registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult -> onPlaceSelectionResult(result) }
    }

    private fun onPlaceSelectionResult(result: ActivityResult) {
        // A cancelled or failed pick leaves the fields untouched. On OK, the returned Intent's
        // data is not read: every place field is redrawn from UserHelper's stored user info
        // instead.
        if (result.resultCode == Activity.RESULT_OK) {
            updateLocationFields()
        }
    }

    /**
     * Starts two independent requests. Each array is assigned only on success; on failure a toast
     * appears and that dialog will not open. Because onStart calls this again, a later success can
     * fill a list an earlier failure left unset. A result that arrives after the view is gone is
     * dropped.
     */
    private fun loadProfileOptions() {
        TipologieUtenteHelper.getTipologie { list: Array<TipologiaUtente>, e: ResponseError? ->
            if (view == null) return@getTipologie
            if (e == null) {
                tipologieUtente = list
            } else {
                Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show()
            }
        }

        CategorieUtenteHelper.getTipologie { list: Array<CategoriaUtente>, e: ResponseError? ->
            if (view == null) return@getTipologie
            if (e == null) {
                categorieUtente = list
            } else {
                Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show()
            }
        }
    }

    private fun onSaveMenuClick(item: MenuItem): Boolean {
        var isFormValid = true

        // A user type must be chosen first. Only one message is shown per tap: if the type is
        // missing, the category is not checked.
        if (requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente).tag == null) {
            Toast.makeText(
                requireActivity(), "E' necessario selezionare una tipologia utente",
                Toast.LENGTH_SHORT
            ).show()
            isFormValid = false
        } else if (((requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente)
                .tag) as TipologiaUtente).description == "Professionista"
        ) {
            if (((requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente)
                    .tag) as TipologiaUtente).description == "Professionista"
            ) {
                // The category is required only when the type tag's description is
                // "Professionista".
                if (requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente)
                        .tag == null
                ) {
                    Toast.makeText(
                        requireActivity(),
                        "E' necessario selezionare una Tipologia di professionista",
                        Toast.LENGTH_SHORT
                    ).show()
                    isFormValid = false
                }
            }
        }

        // The form is written into the user info before updateUserInfo is called. On success the
        // screen is popped; on failure a Snackbar shows the full error and the edits stay on
        // screen.
        if (isFormValid) {
            saveFormToUserInfo()

            UserHelper.updateUserInfo { e: ResponseError? ->
                if (view == null) return@updateUserInfo
                if (e != null) {
                    Snackbar.make(
                        requireView(), e.toFullErrorString(),
                        Snackbar.LENGTH_LONG
                    ).show()
                } else {
                    findNavController().popBackStack()
                }
            }
        }
        // Returning false leaves the click unconsumed, so the normal menu item handling can still
        // run after this.
        return false
    }

    /**
     * Fills every field from UserHelper.getUser() and attaches the field click listeners. When
     * there is no user info, only the birth date, the place fields and the email are touched, but
     * the listeners are still set.
     */
    private fun populateForm() {
        val user = UserHelper.getUser()

        // The birth date is shown as text, and its Calendar is kept as the field's tag. Save and
        // the date picker read that tag. With no stored date the tag is null, so the picker opens
        // without a preset and save writes null.
        var dob: Calendar? = null
        user?.userInfo?.dataNascita?.let { dataNascita ->
            requireView().findViewById<TextInputEditText>(R.id.date_of_birth)
                .setText(DateFormatter.format(DateUtils(), dataNascita))
            dob = Calendar.getInstance()
            dob!!.setTimeInMillis(dataNascita.time)
        }

        requireView().findViewById<TextInputEditText>(R.id.date_of_birth).tag = dob
        requireView().findViewById<TextInputEditText>(R.id.date_of_birth)
            .setOnClickListener { view: View -> showDatePicker(view) }
        requireView().findViewById<TextInputEditText>(R.id.country_of_birth)
            .setOnClickListener { view: View -> openCountryOfBirthSelection(view) }

        // disable editing of place of birth
        requireView().findViewById<TextInputEditText>(R.id.place_of_birth).isFocusable = false
        requireView().findViewById<TextInputEditText>(R.id.place_of_birth).isFocusableInTouchMode =
            false
        // This must come after the read-only setup above. For a birth nation other than "IT",
        // updateLocationFields makes the place of birth editable again.
        updateLocationFields()

        requireView().findViewById<TextInputEditText>(R.id.country_of_residence)
            .setOnClickListener { view: View -> openCountryOfResidenceSelection(view) }
        requireView().findViewById<TextInputEditText>(R.id.citizenship)
            .setOnClickListener { view: View -> openCitizenshipSelection(view) }

        // disable editing of city of residence
        requireView().findViewById<TextInputEditText>(R.id.city_of_residence).setFocusable(false)
        requireView().findViewById<TextInputEditText>(R.id.city_of_residence)
            .setFocusableInTouchMode(false)

        requireView().findViewById<TextInputEditText>(R.id.email_address).setText(user?.email)

        val userInfo = user?.userInfo
        if (userInfo != null) {
            requireView().findViewById<TextInputEditText>(R.id.first_name).setText(userInfo.nome)
            requireView().findViewById<TextInputEditText>(R.id.last_name).setText(userInfo.cognome)
            requireView().findViewById<TextInputEditText>(R.id.fiscal_code)
                .setText(userInfo.codiceFiscale)
            requireView().findViewById<TextInputEditText>(R.id.marital_status)
                .setText(userInfo.statoCivile?.description)
            requireView().findViewById<TextInputEditText>(R.id.gender)
                .setText(if (userInfo.sesso != null) userInfo.sesso.toString() else null)
            // The tag is what the save reads back, so it must match the text shown.
            requireView().findViewById<TextInputEditText>(R.id.gender).tag = userInfo.sesso
            requireView().findViewById<TextInputEditText>(R.id.city_of_residence)
                .setText(userInfo.localitaEsteraResidenza)
            requireView().findViewById<TextInputEditText>(R.id.address)
                .setText(userInfo.indirizzoResidenza)
            requireView().findViewById<TextInputEditText>(R.id.zip).setText(userInfo.capResidenza)

            // If no type is stored, a generic label is shown. The tag stays null until
            // bindUserButtons or the type dialog sets it, so saving in that state stops at the
            // type check.
            requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente).text =
                userInfo.tipologiaUser?.description ?: getString(
                    R.string.category
                )

            val button = requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente)
            // An empty or missing category description leaves the button disabled and dimmed. This
            // uses the same 0.2 and 1 alpha values as onTipologiaSelected.
            if (userInfo.categoria?.descrizione.isNullOrEmpty()) {
                button.text = getString(R.string.tipologia_professionista)
                button.setEnabled(false)
                button.setAlpha(0.2f)
            } else {
                button.text = userInfo.categoria?.descrizione
                button.setEnabled(true)
                button.setAlpha(1f)
            }
        }

        requireView().findViewById<TextInputEditText>(R.id.marital_status)
            .setOnClickListener { view: View -> showMaritalStatusDialog(view) }
        requireView().findViewById<TextInputEditText>(R.id.gender)
            .setOnClickListener { view: View -> showGenderDialog(view) }
    }

    private fun showDatePicker(view: View) {
        // The stored Calendar, or null, presets the picker. A pick writes "dd-mm-yyyy" text, for
        // example 5 March 1990 as "05-03-1990". It also replaces the tag, which is the only value
        // save reads.
        val dateOfBirth =
            requireView().findViewById<TextInputEditText>(R.id.date_of_birth).getTag() as Calendar?
        DatePickerDialog.newInstance(
            requireActivity() as AppCompatActivity,
            dateOfBirth,
            null,
            null
        ) { cal: Calendar ->
            requireView().findViewById<TextInputEditText>(R.id.date_of_birth).setText(
                String.format("%td-%tm-%tY", cal, cal, cal)
            )
            requireView().findViewById<TextInputEditText>(R.id.date_of_birth).setTag(cal)
        }.show(
            requireActivity().getSupportFragmentManager(),
            DatePickerDialog::class.java.getSimpleName()
        )
    }

    /**
     * All three nation pickers open the same host activity and differ only in SelectionOperation
     * and title. Launching through launchPlaceSelection keeps any typed foreign places.
     */
    private fun openCountryOfBirthSelection(view: View) {
        val intent = Intent(
            requireActivity(),
            NationsSelectionActivityHost::class.java
        )
            .putExtra(
                ExtraKeys.selectionKey(),
                NationSelectionListFragment.SelectionOperation.NATION_OF_BIRTH
            )
            .putExtra(ExtraKeys.titleKey(), getString(R.string.country_of_birth))
        launchPlaceSelection(intent)
    }

    private fun openCountryOfResidenceSelection(view: View) {
        val intent = Intent(
            requireActivity(),
            NationsSelectionActivityHost::class.java
        )
            .putExtra(
                ExtraKeys.selectionKey(),
                NationSelectionListFragment.SelectionOperation.NATION_OF_RESIDENCE
            )
            .putExtra(ExtraKeys.titleKey(), getString(R.string.country_of_residence))
        launchPlaceSelection(intent)
    }

    private fun openCitizenshipSelection(view: View) {
        val intent = Intent(
            requireActivity(),
            NationsSelectionActivityHost::class.java
        )
            .putExtra(
                ExtraKeys.selectionKey(),
                NationSelectionListFragment.SelectionOperation.CITIZENSHIP
            )
            .putExtra(ExtraKeys.titleKey(), getString(R.string.citizenship))
        launchPlaceSelection(intent)
    }

    private fun showMaritalStatusDialog(view: View) {
        // The description list is built on BackgroundExecutor. The dialog is then shown back on
        // the UI thread through runOnUiThread.
        BackgroundExecutor.runInBackground {
            val descrizioni: MutableList<String> = ArrayList()

            for (statoCivile in CivilStatusHelper.getCivilStatuses()) {
                descrizioni.add(statoCivile.description!!)
            }
            requireActivity().runOnUiThread(Runnable { showMaritalStatusChoices(descrizioni) })
        }
    }

    /**
     * There is no Cancel button. Picking an item closes the dialog through
     * onMaritalStatusSelected, and back or an outside tap cancels it with nothing changed.
     */
    private fun showMaritalStatusChoices(descrizioni: MutableList<String>) {
        val responseItems: Array<String> = descrizioni.toTypedArray()
        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.marital_status)
            .setSingleChoiceItems(responseItems, -1) { dialog, which ->
                onMaritalStatusSelected(dialog, which)
            }
            .show()
    }

    private fun onMaritalStatusSelected(dialog: DialogInterface, which: Int) {
        // The list is read again and indexed by `which`. This relies on getCivilStatuses returning
        // the same order as when the dialog labels were built.
        val statiCivili = CivilStatusHelper.getCivilStatuses()
        val civilStatus = statiCivili[which]
        val textView = requireView().findViewById<TextInputEditText>(R.id.marital_status)
        textView.setText(civilStatus.description)
        // populateForm never sets this tag. Unless a status is picked here, save keeps the stored
        // statoCivile.
        textView.tag = civilStatus
        dialog.dismiss()
    }

    private fun showGenderDialog(view: View) {
        // Index 0 is female and 1 is male. onGenderSelected maps 0 to "F" and anything else to
        // "M", so the two orders must stay aligned.
        val genders = arrayOf<String>(
            getString(R.string.femmina),
            getString(R.string.maschio)
        )

        AlertDialog.Builder(requireActivity())
            .setTitle(R.string.gender)
            .setSingleChoiceItems(genders, -1) { dialog, which ->
                onGenderSelected(genders, dialog, which)
            }
            .show()
    }

    private fun onGenderSelected(genders: Array<String>, dialog: DialogInterface, which: Int) {
        val textView = requireView().findViewById<TextInputEditText>(R.id.gender)
        textView.setText(genders[which])
        // Save writes this tag straight into userInfo.sesso. populateForm set it to the stored
        // value, so gender only changes when picked here.
        textView.tag = Sesso(if (which == 0) "F" else "M")
        dialog.dismiss()
    }

    /**
     * Redraws the birth, citizenship and residence fields from the stored user info. Each nation
     * is shown as its name, then replaced by the flag for its code, a space and the name when the
     * code exists. Nations with code "IT" make the matching place field a read-only picker. Comune
     * labels arrive asynchronously.
     */
    private fun updateLocationFields() {
        val userInfo = UserHelper.getUser()?.userInfo

        if (userInfo != null) {
            val idNazioneNascita = userInfo.idNazioneNascita
            if (idNazioneNascita != null) {
                val nazione = AreaGeograficaHelper.getNazioneById(idNazioneNascita.toLong())
                if (nazione != null) {
                    requireView().findViewById<TextInputEditText>(R.id.country_of_birth)
                        .setText(nazione.nazione)
                    nazione.sigla?.let { sigla ->
                        requireView().findViewById<TextInputEditText>(R.id.country_of_birth)
                            .setText(
                                String.format(
                                    "%s %s",
                                    AreaGeograficaHelper.getFlagEmojiByCountryCode(sigla),
                                    nazione.nazione
                                )
                            )
                    }

                    // For an "IT" birth nation, the place of birth becomes read-only with an arrow
                    // icon, and a tap opens the province picker. Any other nation makes it
                    // editable free text with no icon or click. If the nation lookup returns null,
                    // the field keeps its current state.
                    if (nazione.sigla == "IT") {
                        requireView().findViewById<TextInputEditText>(R.id.place_of_birth)
                            .setFocusableInTouchMode(false)
                        requireView().findViewById<TextInputEditText>(R.id.place_of_birth)
                            .setFocusable(false)
                        requireView().findViewById<TextInputEditText>(R.id.place_of_birth).setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.ic_right
                            ),
                            null
                        )
                        requireView().findViewById<TextInputEditText>(R.id.place_of_birth)
                            .setOnClickListener { view: View -> openPlaceOfBirthSelection(view) }
                    } else {
                        requireView().findViewById<TextInputEditText>(R.id.place_of_birth)
                            .setFocusableInTouchMode(true)
                        requireView().findViewById<TextInputEditText>(R.id.place_of_birth)
                            .setFocusable(true)
                        requireView().findViewById<TextInputEditText>(R.id.place_of_birth)
                            .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                        requireView().findViewById<TextInputEditText>(R.id.place_of_birth)
                            .setOnClickListener(null)
                    }
                }
            }

            val idComuneNascita = userInfo.idComuneNascita
            // The comune lookup answers through a callback. Its label is posted to the field's
            // message queue, so it lands after this method returns. A null comune leaves the text
            // as it was.
            if (idComuneNascita != null) {
                AreaGeograficaHelper.getComuneById(idComuneNascita.toLong()) { comune: Comune? ->
                    if (comune != null) {
                        requireView().findViewById<TextInputEditText>(R.id.place_of_birth).post(
                            Runnable { showPlaceOfBirthLabel(comune) })
                    }
                }
            } else {
                // Without a comune id, the field shows the foreign locality typed before.
                // keepForeignPlaces reads it back from this same field.
                requireView().findViewById<TextInputEditText>(R.id.place_of_birth)
                    .setText(userInfo.localitaEsteraNascita)
            }

            // This text is written first. When a residence comune id exists, the posted comune
            // label replaces it later.
            requireView().findViewById<TextInputEditText>(R.id.city_of_residence)
                .setText(userInfo.localitaEsteraResidenza)
        }

        val userInfo2 = UserHelper.getUser()?.userInfo
        if (userInfo2 != null) {
            val idNazioneCittadinanza = userInfo2.idNazioneCittadinanza
            if (idNazioneCittadinanza != null) {
                val nazione = AreaGeograficaHelper.getNazioneById(idNazioneCittadinanza.toLong())
                if (nazione != null) {
                    requireView().findViewById<TextInputEditText>(R.id.citizenship)
                        .setText(nazione.nazione)
                    nazione.sigla?.let { sigla ->
                        requireView().findViewById<TextInputEditText>(R.id.citizenship)
                            .setText(
                                String.format(
                                    "%s %s",
                                    AreaGeograficaHelper.getFlagEmojiByCountryCode(sigla),
                                    nazione.nazione
                                )
                            )
                    }
                }
            }

            val idNazioneResidenza = userInfo2.idNazioneResidenza
            if (idNazioneResidenza != null) {
                val nazione = AreaGeograficaHelper.getNazioneById(idNazioneResidenza.toLong())
                if (nazione != null) {
                    requireView().findViewById<TextInputEditText>(R.id.country_of_residence)
                        .setText(nazione.nazione)
                    nazione.sigla?.let { sigla ->
                        requireView().findViewById<TextInputEditText>(R.id.country_of_residence)
                            .setText(
                                String.format(
                                    "%s %s",
                                    AreaGeograficaHelper.getFlagEmojiByCountryCode(sigla),
                                    nazione.nazione
                                )
                            )
                    }

                    // The residence nation gates the city field the same way the birth nation
                    // gates the place of birth: "IT" makes it a province picker, and anything else
                    // makes it editable text.
                    if (nazione.sigla == "IT") {
                        requireView().findViewById<TextInputEditText>(R.id.city_of_residence)
                            .setFocusableInTouchMode(false)
                        requireView().findViewById<TextInputEditText>(R.id.city_of_residence)
                            .setFocusable(false)
                        requireView().findViewById<TextInputEditText>(R.id.city_of_residence).setCompoundDrawablesWithIntrinsicBounds(
                            null,
                            null,
                            ContextCompat.getDrawable(
                                requireContext(),
                                R.drawable.ic_right
                            ),
                            null
                        )
                        requireView().findViewById<TextInputEditText>(R.id.city_of_residence)
                            .setOnClickListener { view: View -> openCityOfResidenceSelection(view) }
                    } else {
                        requireView().findViewById<TextInputEditText>(R.id.city_of_residence)
                            .setFocusableInTouchMode(true)
                        requireView().findViewById<TextInputEditText>(R.id.city_of_residence)
                            .setFocusable(true)
                        requireView().findViewById<TextInputEditText>(R.id.city_of_residence)
                            .setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                        requireView().findViewById<TextInputEditText>(R.id.city_of_residence)
                            .setOnClickListener(null)
                    }
                }
            }

            val idComuneResidenza = userInfo2.idComuneResidenza
            if (idComuneResidenza != null) {
                // The residence comune label is posted to the field the same way as the place of
                // birth, so it overwrites the foreign locality written above.
                AreaGeograficaHelper.getComuneById(idComuneResidenza.toLong()) { comune: Comune? ->
                    if (comune != null) {
                        requireView().findViewById<TextInputEditText>(R.id.city_of_residence).post(
                            Runnable { showCityOfResidenceLabel(comune) })
                    }
                }
            }
        }
    }

    /**
     * This is reachable only through the click listener set when the birth nation is "IT".
     */
    private fun openPlaceOfBirthSelection(view: View) {
        val intent = Intent(
            requireActivity(),
            NationsSelectionActivityHost::class.java
        )
            .putExtra(
                ExtraKeys.selectionKey(),
                NationSelectionListFragment.SelectionOperation.PROVINCE_OF_BIRTH
            )
            .putExtra(ExtraKeys.titleKey(), getString(R.string.place_of_birth))
        launchPlaceSelection(intent)
    }

    /**
     * This is reachable only through the click listener set when the residence nation is "IT".
     */
    private fun openCityOfResidenceSelection(view: View) {
        val intent = Intent(
            requireActivity(),
            NationsSelectionActivityHost::class.java
        )
            .putExtra(
                ExtraKeys.selectionKey(),
                NationSelectionListFragment.SelectionOperation.PROVINCE_OF_RESIDENCE
            )
            .putExtra(ExtraKeys.titleKey(), getString(R.string.city_of_residence))
        launchPlaceSelection(intent)
    }

    private fun showPlaceOfBirthLabel(comune: Comune) {
        // Shows the comune as "descrizione (sigla)", for example "Torino" with "TO" gives "Torino
        // (TO)".
        requireView().findViewById<TextInputEditText>(R.id.place_of_birth).setText(
            String.format("%s (%s)", comune.descrizione, comune.sigla)
        )
    }

    private fun showCityOfResidenceLabel(comune: Comune) {
        requireView().findViewById<TextInputEditText>(R.id.city_of_residence).setText(
            String.format("%s (%s)", comune.descrizione, comune.sigla)
        )
    }

    private fun saveFormToUserInfo() {
        // With no user info this returns without writing anything. Every write below changes the
        // object UserHelper.getUser() returned.
        val userInfo = UserHelper.getUser()?.userInfo ?: return
        userInfo.nome =
            requireView().findViewById<TextInputEditText>(R.id.first_name).getText().toString()
                .trim()
        userInfo.cognome =
            requireView().findViewById<TextInputEditText>(R.id.last_name).getText().toString()
                .trim()

        // A null tag clears the birth date. Otherwise the Calendar becomes a Date with the same
        // milliseconds.
        val date = requireView().findViewById<TextInputEditText>(R.id.date_of_birth).getTag()
        userInfo.dataNascita =
            if (date == null) null else Date((date as Calendar).getTimeInMillis())

        userInfo.codiceFiscale =
            requireView().findViewById<TextInputEditText>(R.id.fiscal_code).getText().toString()
                .trim()

        val maritalStatusTag =
            requireView().findViewById<TextInputEditText>(R.id.marital_status).getTag()
        // Only a status picked in the dialog replaces the stored one, because the tag is otherwise
        // null.
        if (maritalStatusTag != null) userInfo.statoCivile =
            maritalStatusTag as IdAndDescription

        val sesso = requireView().findViewById<TextInputEditText>(R.id.gender).getTag()
        userInfo.sesso = sesso as Sesso?

        userInfo.capResidenza =
            requireView().findViewById<TextInputEditText>(R.id.zip).getText().toString().trim()
        userInfo.indirizzoResidenza =
            requireView().findViewById<TextInputEditText>(R.id.address).getText().toString().trim()
        // The same helper runs before a picker is launched. It only touches places that have no
        // comune id.
        keepForeignPlaces(userInfo)

        val tipoUtenteTag = requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente)
            .getTag()
        // Validation has already required a non-null type tag. For non-professionals the category
        // tag was cleared, so categoria is saved as null.
        userInfo.tipologiaUser = tipoUtenteTag as TipologiaUtente?

        val categoriaUtenteTag =
            requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente).getTag()
        userInfo.categoria = categoriaUtenteTag as CategoriaUtente?
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Items already in the menu are removed before the profile menu is inflated. The save
        // item, if present, sends clicks straight to onSaveMenuClick.
        menu.clear()
        inflater.inflate(R.menu.user_profile, menu)
        val itemSave = menu.findItem(R.id.action_save)
        itemSave?.setOnMenuItemClickListener { item: MenuItem -> onSaveMenuClick(item) }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The launcher must be registered before the fragment is started, and this call comes
        // before onStart.
        registerPlaceSelectionLauncher()
        return inflater.inflate(R.layout.fragment_user_profile, null)
    }

    /**
     * This runs again whenever the fragment restarts, for example after returning from the place
     * selection activity. Each time, the option lists are reloaded; the choices on the screen stay.
     */
    override fun onStart() {
        super.onStart()
        loadProfileOptions()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // This is needed for onCreateOptionsMenu to be called for this fragment.
        this.setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        // populateForm runs before bindUserButtons, so the button tags and short category label
        // from bindUserButtons are the ones left on screen.
        populateForm()
        bindUserButtons()
    }
}
