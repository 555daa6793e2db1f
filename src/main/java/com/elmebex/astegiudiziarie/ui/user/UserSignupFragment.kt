/*
 * Builds the user sign-up screen: it collects email, names, password, a user type and, for
 * professionals, a category, plus three GDPR consent switches, then submits everything through
 * UserHelper.signup. Setup runs in a fixed order from onViewCreated: click listeners, then field
 * listeners together with the asynchronous fetch of types and categories, then consent binding.
 * Much of the screen's state lives in view tags: the two selection buttons hold the chosen
 * TipologiaUtente and CategoriaUtente, and the three switches hold the ConsentTypeBody objects
 * that onSignupClicked casts and sends. A signup that reports EmailToBeConfirmed ends with a
 * dialog whose OK button finishes the hosting activity with RESULT_OK.
 */
package com.elmebex.astegiudiziarie.ui.user

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import constants.PreferenceKeys
import app.network.TextValidation
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.CategorieUtenteHelper
import com.elmebex.astegiudiziarie.comms.helper.GDPRHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologieUtenteHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.CategoriaUtente
import com.elmebex.astegiudiziarie.comms.model.ConsentTypeBody
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipologiaUtente
import com.elmebex.astegiudiziarie.comms.model.User
import com.elmebex.astegiudiziarie.comms.model.UserInfo

/**
 * Fragment that runs either inside a navigation graph or as the only content of an activity, and
 * launchedAsActivity picks the matching back behaviour.
 */
class UserSignupFragment : Fragment() {

    /**
     * Read once in onViewCreated from the hosting activity's intent extra, and false when that
     * extra or the intent is absent.
     */
    private var launchedAsActivity = false

    /**
     * Assigned only when TipologieUtenteHelper.getTipologie succeeds. Until then, or if the fetch
     * fails, the type dialog does not open.
     */
    private lateinit var tipologieUtente: Array<TipologiaUtente>
    /**
     * Filled by CategorieUtenteHelper in the same way, and showCategoriaDialog checks
     * isInitialized before reading it.
     */
    private lateinit var categorieUtente: Array<CategoriaUtente>

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_user_signup, container, false)
    }

    /**
     * Consent binding has to run before any signup tap, because onSignupClicked casts the switch
     * tags set there to ConsentTypeBody.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Comparing with true turns a null intent into false rather than null.
        launchedAsActivity = requireActivity().intent?.getBooleanExtra(
            PreferenceKeys.ExtraKeys.launchedAsActivityKey(),
            false
        ) == true
        setupClickListeners()

        setupEditorListeners()

        bindConsentTypes()
    }

    /**
     * Attaches the toolbar, selection and signup handlers. It needs the view, so it can only run
     * after onCreateView.
     */
    protected fun setupClickListeners() {
        requireView().findViewById<Toolbar>(R.id.toolbar).also {
            it.setNavigationOnClickListener { view ->
                onNavigateBack(
                    view
                )
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente).also {
            it.setOnClickListener {
                showTipologiaDialog(
                    it
                )
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente).also {
            it.setOnClickListener {
                showCategoriaDialog()
            }
        }

        requireView().findViewById<AppCompatButton>(R.id.button_signup).also {
            it.setOnClickListener { view ->
                onSignupClicked(view)
            }
        }
    }

    /**
     * Inside a nav graph it pops to the previous destination. When hosted as a standalone activity
     * it delegates to the activity's back handling, which leaves that activity.
     */
    private fun onNavigateBack(view: View) {
        if (!launchedAsActivity) { // Can navigate back
            findNavController().navigateUp()
        } else { // navigate back through the hosting activity
            requireActivity().onBackPressed()
        }
    }

    /**
     * Opens a single-choice list of user type descriptions. List position equals array index, so
     * onTipologiaChosen can index tipologieUtente directly.
     */
    private fun showTipologiaDialog(view: View) {
        if (!::tipologieUtente.isInitialized) return
        val modes = tipologieUtente.toList()

        AlertDialog.Builder(requireActivity()).run {
            // Use the Builder class for convenient dialog construction
            setTitle(R.string.category)

            // A checked index of -1 leaves no item preselected, and tapping an item calls
            // onTipologiaChosen at once, without a confirm button.
            setSingleChoiceItems(modes.map { it.description }.toTypedArray(), -1, { dialog, which ->
                this@UserSignupFragment.onTipologiaChosen(dialog, which)
            })

            setNegativeButton(R.string.cancel, null)
            // Not cancelable, so a back press or an outside tap does not close the dialog; only
            // Cancel or a selection does.
            setCancelable(false)
            // Display the dialog
            show()
        }
    }

    /**
     * Stores the chosen type in the type button's tag and resets the category. A category picked
     * under a previous type is therefore never carried into signup.
     */
    private fun onTipologiaChosen(dialog: DialogInterface, idx: Int) {
        val tipologia = tipologieUtente[idx]

        val categoriaButton = requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente)
        // An exact, case-sensitive text comparison with the server-provided description. Any other
        // type, such as one whose description differs only in case, disables the category button.
        if (tipologia.description == "Professionista") { // enable the categoria button
            categoriaButton.also { it.isEnabled = true; it.alpha = 1f }
        } else { // disable the categoria button
            // Alpha 0.2 makes the disabled button visibly faded, on top of ignoring taps.
            categoriaButton.also { it.isEnabled = false; it.alpha = 0.2f }
        }

        requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente).also {
            it.text = tipologia.description;
            it.tag = tipologia
        }
        // Clearing the tag is what onSignupClicked checks. A professional who has just switched
        // type must pick a category again before validation passes.
        categoriaButton.also {
            it.tag = null;
            it.text = getString(R.string.tipologia_professionista)
        }
        dialog.dismiss()
    }

    /**
     * Mirrors showTipologiaDialog for categories, labelling items with descrizione. It reads
     * categorieUtente only after the isInitialized guard.
     */
    private fun showCategoriaDialog() {
        if (!::categorieUtente.isInitialized) return
        val modes = categorieUtente.toList()

        AlertDialog.Builder(requireActivity()).run {
            // Use the Builder class for convenient dialog construction
            setTitle(R.string.category)

            setSingleChoiceItems(modes.map { it.descrizione }.toTypedArray(), -1, { dialog, which ->
                this@UserSignupFragment.onCategoriaChosen(dialog, which)
            })

            setNegativeButton(R.string.cancel, null)
            setCancelable(false)
            // Display the dialog
            show()
        }
    }

    /**
     * The index comes from the dialog list built from the same array, so it is always within
     * bounds for that array.
     */
    private fun onCategoriaChosen(dialog: DialogInterface, idx: Int) {
        val categoria = categorieUtente[idx]
        requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente).also {
            it.tag = categoria
            it.text = categoria.descrizione
        }
        dialog.dismiss()
    }

    /**
     * Checks run in order: privacy switch, then field errors, then type and category. An unchecked
     * privacy switch stops everything before any field is validated.
     */
    private fun onSignupClicked(view: View) {
        val isPrivacyInformed = requireView().findViewById<Switch>(R.id.switch_privacy).isChecked
        if (!isPrivacyInformed) { // Privacy consent is mandatory
            Snackbar.make(
                requireView(),
                getString(R.string.you_need_to_consent_to_privacy_policy),
                Snackbar.LENGTH_LONG
            ).show()
            return
        }

        // Clears old errors, then checks that email and confirmation match and that the passwords
        // match. The lambda's last expression, isInputValid, becomes the outer variable's starting
        // value.
        var isInputValid = TextValidation.Rules.run {
            clearErrors(
                requireContext(),
                requireView().findViewById(R.id.username),
                requireView().findViewById(R.id.username_confirmation),
                requireView().findViewById(R.id.first_name),
                requireView().findViewById(R.id.last_name),
                requireView().findViewById(R.id.password),
                requireView().findViewById(R.id.password_confirmation)
            )

            // Validate input fields
            var isInputValid = true

            // Validate if email and confirm email match
            val username =
                requireView().findViewById<TextInputEditText>(R.id.username).text.toString()
            val usernameConfirm =
                requireView().findViewById<TextInputEditText>(R.id.username_confirmation).text.toString()
            if (username.trim() != usernameConfirm.trim()) {
                requireView().findViewById<TextInputLayout>(R.id.til_email_confirmation).also {
                    it.error = "Email e conferma devono coincidere"
                    it.isErrorEnabled = true
                }
                isInputValid = false
            } else {
                requireView().findViewById<TextInputLayout>(R.id.til_email_confirmation).also {
                    it.error = null
                    it.isErrorEnabled = false
                }
            }

            // Validate if password and confirm password match
            if (passwordsMatch(
                    requireView().findViewById(R.id.password),
                    requireView().findViewById(R.id.password_confirmation)
                )
            ) {
                // Keeps a false from the email check. An email mismatch with matching passwords
                // still leaves the result false.
                isInputValid = true and isInputValid
            } else {
                isInputValid = false
            }

            isInputValid

        }

        // Validate that a tipologia, and for professionals a categoria, is selected
        val tipologiaUtenteTag = requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente).tag
        // A null tag means no type was ever chosen. A professional type additionally needs a
        // non-null category tag, and each failure shows a toast and marks the input invalid.
        if (tipologiaUtenteTag != null) {
            val tipologiaUtente = tipologiaUtenteTag as TipologiaUtente
            if (tipologiaUtente.description == "Professionista") {
                if (requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente).tag == null) {
                    isInputValid = false
                    Toast.makeText(
                        requireActivity(),
                        getString(R.string.e_necessario_selezionare_una_tipologia_di_professionista), Toast.LENGTH_SHORT
                    ).show()
                }
            }
        } else {
            isInputValid = false
            Toast.makeText(
                requireActivity(),
                getString(R.string.e_necessario_selezionare_una_categoria_utente), Toast.LENGTH_SHORT
            ).show()
        }

        // Email and username are both read from the username field, trimmed, so the account's
        // username equals its email.
        if (isInputValid) {
            val email = requireView().findViewById<TextInputEditText>(R.id.username).text.toString().trim()
            val username =
                requireView().findViewById<TextInputEditText>(R.id.username).text.toString().trim()
            val password =
                requireView().findViewById<TextInputEditText>(R.id.password).text.toString().trim()
            val firstName =
                requireView().findViewById<TextInputEditText>(R.id.first_name).text.toString().trim()
            val lastName =
                requireView().findViewById<TextInputEditText>(R.id.last_name).text.toString().trim()
            // The safe-cast type allows a null category, which is what non-professional types
            // carry after onTipologiaChosen cleared the tag.
            val tipologiaUtente = requireView().findViewById<AppCompatButton>(R.id.button_tipologia_utente).tag as TipologiaUtente?
            val categoriaUtente = requireView().findViewById<AppCompatButton>(R.id.button_categoria_utente).tag as CategoriaUtente?
            val user = User(
                userInfo = UserInfo(
                    cognome = lastName,
                    nome = firstName,
                    tipologiaUtente = tipologiaUtente,
                    categoriaUtente = categoriaUtente
                ),
                email = email,
                username = username,
                password = password
            )
            // These casts depend on bindConsentTypes having tagged all three switches. A missing
            // tag would throw ClassCastException here.
            val privacy =
                requireView().findViewById<Switch>(R.id.switch_privacy).tag as ConsentTypeBody
            val updates =
                requireView().findViewById<Switch>(R.id.switch_aggiornamenti_prodotti).tag as ConsentTypeBody
            val promotional =
                requireView().findViewById<Switch>(R.id.switch_promozionali).tag as ConsentTypeBody

            // The callback first returns if the fragment's view is gone, so it never touches a
            // destroyed layout. Without an error it only acts on EmailToBeConfirmed; other results
            // show nothing.
            UserHelper.signup(
                user,
                callback = { result, loginError, error ->
                    if (this@UserSignupFragment.view == null) return@signup
                    if (error == null) {
                        if (loginError == UserHelper.LOGIN_RESPONSE.EmailToBeConfirmed) {
                            // Show dialog prompting to confirm email
                            showEmailConfirmDialog()
                        }

                    } else {
                        // Any error is shown as its toString text in a long snackbar.
                        Snackbar.make(requireView(), error.toString(), Snackbar.LENGTH_LONG)
                            .show()
                    }
                },
                privacyConsent = privacy,
                aggiornamentiProdottiConsent = updates,
                promozionaliConsent = promotional
            )
        }
    }

    /**
     * Hands the privacy document to whatever app handles ACTION_VIEW for that address.
     */
    private fun openPrivacyPolicy(view: View) {
        val intent = Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.auctions.example/doc/InformativaPrivacy.pdf"))
        startActivity(intent)
    }

    /**
     * Keeps the product-updates consent object in step with its switch, so the value sent at
     * signup is the switch's last state.
     */
    private fun onProductUpdatesToggled(v: CompoundButton, toggled: Boolean) {
        (requireView().findViewById<Switch>(R.id.switch_aggiornamenti_prodotti).tag as ConsentTypeBody).let {
            it.attivo = toggled
        }
    }

    /**
     * Same as for product updates, for the promotional consent tag.
     */
    private fun onPromotionalToggled(v: CompoundButton, toggled: Boolean) {
        (requireView().findViewById<Switch>(R.id.switch_promozionali).tag as ConsentTypeBody).let {
            it.attivo = toggled
        }
    }

    /**
     * Editor actions validate single fields as the user moves through the form. The password is
     * also checked when it loses focus. Both lookup fetches start here, and their results arrive
     * later.
     */
    private fun setupEditorListeners() {
        // Field validation
        requireView().findViewById<TextInputEditText>(R.id.first_name).also {
            it.setOnEditorActionListener { v, actionId, event ->
                onFirstNameEditorAction(v, actionId, event)
            }
        }
        requireView().findViewById<TextInputEditText>(R.id.last_name).also {
            it.setOnEditorActionListener { v, actionId, event ->
                onLastNameEditorAction(
                    v,
                    actionId,
                    event
                )
            }
        }
        // username is the email
        requireView().findViewById<TextInputEditText>(R.id.username).also {
            it.setOnEditorActionListener { v, actionId, event ->
                onUsernameEditorAction(
                    v,
                    actionId,
                    event
                )
            }
        }
        requireView().findViewById<TextInputEditText>(R.id.username_confirmation).also {
            it.setOnEditorActionListener { v, actionId, event ->
                onUsernameConfirmationEditorAction(
                    v,
                    actionId,
                    event
                )
            }
        }
        requireView().findViewById<TextInputEditText>(R.id.password).also {
            it.setOnEditorActionListener { v, actionId, event ->
                onPasswordEditorAction(
                    v,
                    actionId,
                    event
                )
            }
        }
        requireView().findViewById<TextInputEditText>(R.id.password).also {
            it.onFocusChangeListener =
                View.OnFocusChangeListener { v, hasFocus -> onPasswordFocusChanged(v, hasFocus) }
        }
        requireView().findViewById<TextInputEditText>(R.id.password_confirmation).also {
            it.setOnEditorActionListener { v, actionId, event ->
                onPasswordConfirmationEditorAction(
                    v,
                    actionId,
                    event
                )
            }
        }

        // Fetch tipologie and categorie
        TipologieUtenteHelper.getTipologie { arr, e ->
            if (view == null) return@getTipologie
            // On failure the array stays uninitialized, so the matching dialog stays closed until
            // the screen is rebuilt.
            if (e != null) {
                Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show()
            } else {
                tipologieUtente = arr
            }
        }
        // Fetches categories. The method name matches the type helper, but the result fills
        // categorieUtente.
        CategorieUtenteHelper.getTipologie { arr, e ->
            if (view == null) return@getTipologie
            if (e != null) {
                Toast.makeText(requireContext(), e.toString(), Toast.LENGTH_SHORT).show()
            } else {
                categorieUtente = arr
            }
        }

    }

    /**
     * Validates only the first-name field. Returning false leaves the event unconsumed, so the
     * keyboard's default action, such as moving focus, still happens.
     */
    private fun onFirstNameEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        TextValidation.Rules.validateField(
            requireContext(),
            true,
            requireView().findViewById(R.id.first_name)
        )
        return false
    }

    private fun onLastNameEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        TextValidation.Rules.validateField(
            requireContext(),
            true,
            requireView().findViewById(R.id.last_name)
        )
        return false
    }

    /**
     * Validates the email field with the shared rules. Matching against the confirmation happens
     * only at signup.
     */
    private fun onUsernameEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        TextValidation.Rules.validateField(
            requireContext(),
            true,
            requireView().findViewById(R.id.username)
        )
        return false
    }

    private fun onUsernameConfirmationEditorAction(
        v: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        TextValidation.Rules.validateField(
            requireContext(),
            true,
            requireView().findViewById(R.id.username_confirmation)
        )
        return false
    }

    /**
     * Requires at least one lowercase letter, one uppercase letter and one digit, and at least 8
     * characters, all ASCII letters or digits. "Abcdefg1" passes, "abcdefg1" fails for lack of an
     * uppercase letter, and "Abcdef1!" fails because "!" is outside the allowed set.
     */
    private fun onPasswordEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
        val regex = Regex("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d]{8,}\$")
        val password = requireView().findViewById<TextInputEditText>(R.id.password).text.toString().trim()
        // The pattern check sets the error text first. The shared validateField rules run only
        // when the pattern matches.
        if (!regex.matches(password)) {
            requireView().findViewById<TextInputLayout>(R.id.til_password).also {
                it.error =
                    "La password deve contenere almeno una lettera minuscola, una maiuscola, un numero ed avere una lunghezza minima di 8 caratteri"
                it.isErrorEnabled = true
            }
        } else { // reset errors
            requireView().findViewById<TextInputLayout>(R.id.til_password).also {
                it.error = null
                it.isErrorEnabled = false
            }
            TextValidation.Rules.validateField(
                requireContext(),
                true,
                requireView().findViewById(R.id.password)
            )
        }
        return false
    }

    /**
     * Validates the confirmation on its own; its equality with the password is checked by
     * passwordsMatch at signup.
     */
    private fun onPasswordConfirmationEditorAction(
        v: TextView,
        actionId: Int,
        event: KeyEvent?
    ): Boolean {
        TextValidation.Rules.validateField(
            requireContext(),
            true,
            requireView().findViewById(R.id.password_confirmation)
        )
        return false
    }

    /**
     * Runs the same pattern check as onPasswordEditorAction, but only when focus leaves the field,
     * so tapping to another field also validates.
     */
    private fun onPasswordFocusChanged(view: View, isFocused: Boolean) {
        if (!isFocused) { // check password
            val regex = Regex("^(?=.*[a-z])(?=.*[A-Z])(?=.*\\d)[a-zA-Z\\d]{8,}\$")
            val password = requireView().findViewById<TextInputEditText>(R.id.password).text.toString().trim()
            if (!regex.matches(password)) {
                requireView().findViewById<TextInputLayout>(R.id.til_password).also {
                    it.error =
                        "La password deve contenere almeno una lettera minuscola, una maiuscola, un numero ed avere una lunghezza minima di 8 caratteri"
                    it.isErrorEnabled = true
                }
            } else { // reset errors
                requireView().findViewById<TextInputLayout>(R.id.til_password).also {
                    it.error = null
                    it.isErrorEnabled = false
                }
                TextValidation.Rules.validateField(
                    requireContext(),
                    true,
                    requireView().findViewById(R.id.password)
                )
            }
        }
    }

    /**
     * Builds and shows a dialog with the entered email formatted into the confirmation message.
     * The value returned is the dialog that is already showing.
     */
    private fun showEmailConfirmDialog() : AlertDialog {
        return AlertDialog.Builder(requireActivity()).run {
            // Use the Builder class for convenient dialog construction
            setTitle(getString(R.string.confirm_email_signup))

            setMessage(
                String.format(getString(R.string.registration_email_confirmation_signup),
                    requireView().findViewById<TextInputEditText>(R.id.username).text)
            )
            // The only button, so dismissing with OK is the path that ends the screen.
            setPositiveButton("Ok",
                DialogInterface.OnClickListener { dialog, id ->
                    onEmailConfirmOk(
                        dialog,
                        id
                    )
                })

            // Display the dialog
            show()
        }
    }

    /**
     * Finishes the hosting activity with RESULT_OK whether or not launchedAsActivity is set, so a
     * nav-graph host activity is finished too.
     */
    private fun onEmailConfirmOk(dialog: DialogInterface, which: Int) {
        requireActivity().run {
            setResult(Activity.RESULT_OK)
            finish()
        }
    }

    /**
     * Fills the consent UI from GDPRHelper.types: id 1 is privacy, 2 is product updates and 3 is
     * promotional. first throws NoSuchElementException if an id is missing.
     */
    fun bindConsentTypes() {
        // bind privacyPolicy switch and text
        requireView().findViewById<Button>(R.id.button_read_privacy_policy).also {
            it.setOnClickListener { view -> openPrivacyPolicy(view) }
        }

        // Create text here and assign
        GDPRHelper.types.first { it.id == 1L }.let { type ->
            val fromHtml = Html.fromHtml(type.descrizione, Html.FROM_HTML_MODE_LEGACY)
            // The builder starts empty, so start is 0 and the bold span covers just the
            // "(mandatory) " prefix. For a 12-character prefix that is range 0 to 12.
            val spannable = SpannableStringBuilder()
            var span = StyleSpan(Typeface.BOLD)
            val start = spannable.length
            spannable.append("(" + getString(R.string.mandatory) + ") ")
            // Inclusive-exclusive keeps text inserted at the start bold but leaves the appended
            // description unbolded.
            spannable.setSpan(
                span,
                start,
                spannable.length,
                Spanned.SPAN_INCLUSIVE_EXCLUSIVE
            )
            spannable.append(fromHtml)

            requireView().findViewById<Button>(R.id.button_read_privacy_policy).also {
                it.text = spannable
            }

            // The privacy consent is created with true and gets no toggle listener. Signup
            // proceeds only when this switch is checked, so true is the value it sends.
            requireView().findViewById<Switch>(R.id.switch_privacy).also {
                it.tag =
                    ConsentTypeBody(UserHelper.user?.globalID, type.id, true)
            }
        }


        // Product-updates consent starts with false and follows the switch through
        // onProductUpdatesToggled.
        GDPRHelper.types.first { it.id == 2L }.let { type ->
            val fromHtml = Html.fromHtml(type.descrizione, Html.FROM_HTML_MODE_LEGACY)
            requireView().findViewById<Switch>(R.id.switch_aggiornamenti_prodotti).also {
                // the consent type must state whether it is mandatory
                type.obbligatorio!!
                // The string template gives the plain text of the parsed HTML, followed by two
                // spaces.
                it.text = "${fromHtml}  "
                it.tag = ConsentTypeBody(UserHelper.user?.globalID, type.id, false)
                it.setOnCheckedChangeListener { v, toggled -> onProductUpdatesToggled(v, toggled) }
            }
        }


        // Promotional consent is handled the same way as product updates, with its own switch and
        // listener.
        GDPRHelper.types.first { it.id == 3L }.let { type ->
            val fromHtml = Html.fromHtml(type.descrizione, Html.FROM_HTML_MODE_LEGACY)
            requireView().findViewById<Switch>(R.id.switch_promozionali).also {
                // the consent type must state whether it is mandatory
                type.obbligatorio!!
                it.text = "${fromHtml}  "
                // Starts false. The listener attached next flips attivo whenever the switch
                // changes.
                it.tag = ConsentTypeBody(UserHelper.user?.globalID, type.id, false)
                it.setOnCheckedChangeListener {
                    v,
                    toggled ->
                    onPromotionalToggled(
                        v,
                        toggled
                    )
                }
            }
        }
    }
}
