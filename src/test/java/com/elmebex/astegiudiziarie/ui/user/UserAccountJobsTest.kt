/*
 * Exercises UserHostActivity's account screens under Robolectric against the test server. It
 * covers log in with its result and stored token, the redirect to MainActivity, the answers to
 * wrong, unconfirmed and expired credentials, the forgotten password dialog, and signup with its
 * checks and consents. The top-level helpers after the class are also used by
 * UserSettingsJobsTest: screen() finds the fragment the navigation host shows, fill and logIn type
 * into it, clickWhenLoaded retries a picker until its list has come, startedIntents drains started
 * activities, and newAccount creates a server account through UserHelper.signup. The tests that
 * leave a screen with a request still pending then only wait for the global UserHelper.user to be
 * set, so the late answer runs with the screen gone. New accounts get a nanoTime suffix on their
 * e-mail so runs do not collide.
 */
package com.elmebex.astegiudiziarie.ui.user

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.ImageButton
import android.widget.Switch
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.preference.PreferenceManager
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.server
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.ConsentTypeBody
import com.elmebex.astegiudiziarie.comms.model.User
import com.elmebex.astegiudiziarie.comms.model.UserInfo
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import constants.PreferenceKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Log in, confirmation e-mail, forgotten password and sign up, from UserHostActivity. */
@RunWith(RobolectricTestRunner::class)
class UserAccountJobsTest {

    @Test
    fun logInStoresTheUserAndClosesWithAResult() {
        // Starting logged out makes the host open on the login screen.
        UserHelper.user = null
        val host = Robolectric.buildActivity(UserHostActivity::class.java).setup().get()
        val login = host.screen().requireView()
        // The login screen draws its own toolbar, so the activity has no support action bar.
        assertNull(host.supportActionBar) // its own toolbar is the one bar
        // Exactly one text in the whole window may contain the not-registered label, so it is
        // shown once.
        assertEquals(1, Screens.texts(host.window.decorView).count { it.contains(str(R.string.not_registered_yet)) })
        // Tapping login with empty fields shows the mandatory message instead of sending a
        // request.
        login.findViewById<View>(R.id.button_login).performClick()
        assertTrue(Screens.texts(login).contains(str(R.string.mandatory)))

        logIn(host, "mario.rossi", "Password1!")
        awaitUntil { host.isFinishing }
        // A successful login finishes the host with RESULT_OK, sets the global user and stores a
        // token in the default shared preferences.
        assertEquals(Activity.RESULT_OK, shadowOf(host).resultCode)
        assertEquals("mario.rossi", UserHelper.user?.username)
        assertNotNull(PreferenceManager.getDefaultSharedPreferences(host).getString(PreferenceKeys.tokenKey(), null))
    }

    @Test
    fun logInFromOnboardingGoesOnToMainActivity() {
        UserHelper.user = null
        // The main redirect extra makes the host go on to MainActivity after login instead of only
        // returning a result.
        val intent = Intent(RuntimeEnvironment.getApplication(), UserHostActivity::class.java)
            .putExtra(PreferenceKeys.mainRedirectExtra(), true)
        val host = Robolectric.buildActivity(UserHostActivity::class.java, intent).setup().get()
        logIn(host, "mario.rossi", "Password1!")
        awaitUntil { startedIntents().any { it.component?.className == MainActivity::class.java.name } }
    }

    @Test
    fun leavingTheLoginScreenBeforeItsAnswerIsHarmless() {
        UserHelper.user = null
        val controller = Robolectric.buildActivity(UserHostActivity::class.java).setup()
        logIn(controller.get(), "mario.rossi", "Password1!")
        // The screen is left and destroyed right after the tap, and the pending answer must still
        // set UserHelper.user.
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        awaitUntil { UserHelper.user != null }
    }

    @Test
    fun wrongPasswordUnconfirmedEmailAndExpiredPasswordEachGetTheirAnswer() {
        // Both accounts are made first; newAccount signs in as it signs up, so the user is cleared
        // afterwards.
        val unconfirmed = newAccount(confirmed = false)
        val expired = newAccount().also { server.expirePassword(it) }
        UserHelper.user = null
        val host = Robolectric.buildActivity(UserHostActivity::class.java).setup().get()

        logIn(host, "mario.rossi", "sbagliata")
        // A wrong password is answered with a toast, not a dialog.
        awaitUntil { ShadowToast.getTextOfLatestToast() == str(R.string.invalid_credentials) }

        // E-mail still to confirm: the dialog sends a new confirmation e-mail.
        logIn(host, unconfirmed, PASSWORD)
        awaitUntil { latestAlertMessage() == str(R.string.registration_email_confirmation_login) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { Screens.texts(host.window.decorView).contains(str(R.string.email_inviata_con_successo)) }

        // Expired password: its dialog leads to the password reset.
        logIn(host, expired, PASSWORD)
        awaitUntil { latestAlertMessage() == str(R.string.e_necessario_reimpostare_la_password) }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The positive button opens the reset dialog, found by its tag, and the host stays open.
        awaitUntil { host.supportFragmentManager.findFragmentByTag("PasswordResetDialog") != null }
        assertFalse(host.isFinishing)
    }

    @Test
    fun forgotPasswordSendsTheRequestForAKnownAccountOnly() {
        UserHelper.user = null
        val host = Robolectric.buildActivity(UserHostActivity::class.java).setup().get()

        // A request is recorded on the server only for an existing account's address; an unknown
        // address gets the account-not-found answer and no request is recorded.
        assertTrue(resetPassword(host, "mario.rossi@example.com").contains(str(R.string.request_sent)))
        assertTrue(server.passwordResetRequests().contains("mario.rossi@example.com"))

        assertTrue(resetPassword(host, "nessuno@example.com").contains(str(R.string.laccount_non_e_stato_trovato)))
        assertFalse(server.passwordResetRequests().contains("nessuno@example.com"))
    }

    @Test
    fun signUpFromTheRegisterButtonCreatesTheAccountWithItsConsents() {
        UserHelper.user = null
        val host = Robolectric.buildActivity(UserHostActivity::class.java).setup().get()
        host.screen().requireView().findViewById<View>(R.id.button_signup).performClick()
        // Commits the navigation to signup at once, so screen() returns the signup fragment rather
        // than login.
        host.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.executePendingTransactions()
        val signup = host.screen().requireView()
        // Tapped before their lists have come, the pickers open nothing.
        listOf(R.id.button_tipologia_utente, R.id.button_categoria_utente).forEach { signup.findViewById<View>(it).performClick() }
        // No platform AlertDialog has been shown yet in this test, so the latest one is still
        // null.
        assertNull(ShadowAlertDialog.getLatestAlertDialog())

        // nanoTime keeps the address distinct from the accounts already on the server.
        val email = "nuovo${System.nanoTime()}@example.com"
        fillNewAccount(signup, email)
        signup.findViewById<Switch>(R.id.switch_aggiornamenti_prodotti).isChecked = true
        signup.findViewById<View>(R.id.button_signup).performClick()

        // Signup sends three consents, so their count marks the end of the whole sequence.
        awaitUntil { server.consents(email).size == 3 }
        val account = server.account(email)!!
        assertEquals("Anna", account.getAsJsonObject("userInfo")["nome"].asString)
        // Sorted by type id 1, 2, 3, the stored consents are on, on, off.
        assertEquals(listOf(true, true, false),
            server.consents(email).sortedBy { it["idTipoConsenso"].asLong }.map { it["attivo"].asBoolean })

        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals(str(R.string.confirm_email_signup), shadowOf(dialog).title)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { host.isFinishing }
        // The confirm-e-mail dialog's positive button closes the host with RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(host).resultCode)
    }

    @Test
    fun signupRefusesIncompleteFormsAndItsBackLeavesWhenItIsTheFirstScreen() {
        UserHelper.user = null
        val intent = Intent(RuntimeEnvironment.getApplication(), UserHostActivity::class.java)
            .putExtra(PreferenceKeys.ExtraKeys.signupKey(), true)
        val host = Robolectric.buildActivity(UserHostActivity::class.java, intent).setup().get()
        val signup = host.screen().requireView()
        val button = signup.findViewById<View>(R.id.button_signup)

        // With nothing filled in, the first refusal is the missing privacy consent.
        button.performClick()
        awaitUntil { Screens.texts(host.window.decorView).contains(str(R.string.you_need_to_consent_to_privacy_policy)) }

        signup.findViewById<Switch>(R.id.switch_privacy).isChecked = true
        // Mismatched e-mails and passwords and no user category give three errors at once: two on
        // the fields and one toast.
        fill(signup, R.id.username to "a@example.com", R.id.username_confirmation to "b@example.com",
            R.id.first_name to "A", R.id.last_name to "B", R.id.password to PASSWORD, R.id.password_confirmation to "Altra1234")
        button.performClick()
        val shown = Screens.texts(signup)
        assertTrue(shown.contains("Email e conferma devono coincidere"))
        assertTrue(shown.contains(str(R.string.passwords_must_match)))
        assertEquals(str(R.string.e_necessario_selezionare_una_categoria_utente), ShadowToast.getTextOfLatestToast())

        // The same e-mail in both, each with the keyboard's trailing space.
        fill(signup, R.id.username to "a@example.com ", R.id.username_confirmation to "a@example.com ", R.id.password_confirmation to PASSWORD)
        // The type list comes from the server, so the button is tapped until a dialog opens.
        clickWhenLoaded(signup.findViewById(R.id.button_tipologia_utente))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // Professionista, no category
        button.performClick()
        // A professional with no professional type is refused by toast; the e-mail error is gone
        // because the trailing spaces no longer cause a mismatch, and no account was created.
        assertEquals(str(R.string.e_necessario_selezionare_una_tipologia_di_professionista), ShadowToast.getTextOfLatestToast())
        assertFalse(Screens.texts(signup).contains("Email e conferma devono coincidere"))
        assertFalse(server.usernames().contains("a@example.com"))

        // The first ImageButton child of the toolbar is taken as its navigation icon; on the first
        // screen it finishes the host.
        signup.findViewById<Toolbar>(R.id.toolbar).let { bar ->
            (0 until bar.childCount).map { bar.getChildAt(it) }.first { it is ImageButton }.performClick()
        }
        awaitUntil { host.isFinishing }
    }

    @Test
    fun leavingTheSignupScreenBeforeItsAnswerIsHarmless() {
        UserHelper.user = null
        val intent = Intent(RuntimeEnvironment.getApplication(), UserHostActivity::class.java)
            .putExtra(PreferenceKeys.ExtraKeys.signupKey(), true)
        val controller = Robolectric.buildActivity(UserHostActivity::class.java, intent).setup()
        val signup = controller.get().screen().requireView()
        val email = "uscito${System.nanoTime()}@example.com"
        fillNewAccount(signup, email)
        // As with login, the screen is left and destroyed right after signup is sent, and the late
        // answer must still set the global user.
        signup.findViewById<View>(R.id.button_signup).performClick()
        controller.get().onBackPressed()
        controller.pause().stop().destroy()
        awaitUntil { UserHelper.user != null }
    }

    /** A private person's signup form with the privacy consent given. */
    private fun fillNewAccount(signup: View, email: String) {
        // Each pair of e-mail and password fields matches, item 0 of the type picker is taken, and
        // privacy is switched on, so no field error or consent refusal appears.
        fill(signup, R.id.username to email, R.id.username_confirmation to email, R.id.first_name to "Anna",
            R.id.last_name to "Bianchi", R.id.password to PASSWORD, R.id.password_confirmation to PASSWORD)
        clickWhenLoaded(signup.findViewById(R.id.button_tipologia_utente))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)
        signup.findViewById<Switch>(R.id.switch_privacy).isChecked = true
    }

    /** Opens the reset dialog from the login screen for the e-mail and returns the answer's texts. */
    private fun resetPassword(host: FragmentActivity, email: String): List<String> {
        val login = host.screen().requireView()
        // The e-mail typed on the login screen is carried into the reset dialog, as the assertion
        // below checks.
        fill(login, R.id.username to email)
        login.findViewById<View>(R.id.button_forgot_password).performClick()
        var dialog: DialogFragment? = null
        // The dialog fragment is kept in a local while waiting, because the fragment exists before
        // its view does.
        awaitUntil { (host.supportFragmentManager.findFragmentByTag("PasswordResetDialog") as DialogFragment?)?.also { dialog = it }?.view != null }
        assertEquals(email, dialog!!.requireView().findViewById<EditText>(R.id.email).text.toString())
        dialog!!.requireView().findViewById<View>(R.id.buttonConfirm).performClick()
        // Done once the reset dialog has closed and an AppCompat AlertDialog carrying the answer
        // is the latest dialog.
        awaitUntil { dialog!!.dialog == null && ShadowDialog.getLatestDialog() is androidx.appcompat.app.AlertDialog }
        val answer = ShadowDialog.getLatestDialog()
        // The answer's texts are read first, then it is dismissed so it does not stay over the
        // screen for the next step.
        return Screens.texts(answer.window!!.decorView).also { answer.dismiss() }
    }

    /**
     * Null when no platform AlertDialog has been shown yet; the message is read through its
     * shadow.
     */
    private fun latestAlertMessage(): String? =
        ShadowAlertDialog.getLatestAlertDialog()?.let { shadowOf(it).message?.toString() }
}

/**
 * The password for accounts these tests create; the signup test types a different confirmation to
 * trigger the mismatch error.
 */
internal const val PASSWORD = "Password1"

/**
 * Resolves a string resource through the application context, so expected texts follow the app's
 * own resources.
 */
internal fun str(id: Int): String = RuntimeEnvironment.getApplication().getString(id)

/** The screen shown by the activity's navigation host. */
internal fun FragmentActivity.screen(): Fragment =
    supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

/**
 * Sets each field's text by id; when an id has no view under view, findViewById gives null and
 * setText throws.
 */
internal fun fill(view: View, vararg fields: Pair<Int, String>) =
    fields.forEach { (id, text) -> view.findViewById<EditText>(id).setText(text) }

/** Types the username and password on the login screen and taps Accedi. */
internal fun logIn(host: FragmentActivity, username: String, password: String) {
    val login = host.screen().requireView()
    fill(login, R.id.username to username, R.id.password to password)
    login.findViewById<View>(R.id.button_login).performClick()
}

/** Clicks a picker button once its list has come from the server (before, the tap opens nothing). */
internal fun clickWhenLoaded(button: View) {
    // Remembers the last alert shown, then taps on every poll until a different instance appears,
    // since a tap made before the list has come opens nothing.
    val shown = ShadowAlertDialog.getLatestAlertDialog()
    awaitUntil { button.performClick(); ShadowAlertDialog.getLatestAlertDialog() !== shown }
}

/** Every activity started since the last call, oldest first. */
internal fun startedIntents(): List<Intent> =
    generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity }.toList()

/**
 * A new account signed up through UserHelper, as the signup screen does (privacy and product
 * updates consented), left logged in; confirmed unless told otherwise. Returns its username.
 */
internal fun newAccount(confirmed: Boolean = true): String {
    // nanoTime gives every call its own address, which is used as both e-mail and username.
    val email = "utente${System.nanoTime()}@example.com"
    var answered = false
    // Consents 1 and 2 keep ConsentTypeBody's defaults and 3 is set inactive, giving the on, on,
    // off set the tests later check.
    UserHelper.signup(User(userInfo = UserInfo("Verdi", "Luca", null, null), email = email, username = email, password = PASSWORD),
        { _, _, _ -> answered = true }, ConsentTypeBody(idTipoConsenso = 1), ConsentTypeBody(idTipoConsenso = 2),
        ConsentTypeBody(idTipoConsenso = 3, attivo = false))
    // Waits for both the callback and all three consents on the server, because the consents are
    // stored after the signup itself.
    awaitUntil { answered && server.consents(email).size == 3 }
    // Left unconfirmed, the account keeps the confirm-e-mail state that the login and settings
    // tests check.
    if (confirmed) server.confirmEmail(email)
    return email
}
