/*
 * Drives MainActivity's settings tab and the screens under it against the test server: profile,
 * place pickers, password change, privacy consents, account deletion and log out. It checks both
 * what each screen shows and what the server stores. openSettings builds the activity, keeps its
 * controller in the main field and switches the bottom bar to settings; openProfile and
 * openPrivacy follow the same navigation further, and closeMain tears the controller down after
 * each test. Place pickers are separate NationsSelectionActivityHost activities. pick starts one
 * from the intent the profile fired, stops MainActivity as if covered, walks the levels by
 * searching and tapping rows, then hands the result back and resumes MainActivity. The helpers
 * screen, fill, clickWhenLoaded, startedIntents, newAccount and str come from UserAccountJobsTest.
 */
package com.elmebex.astegiudiziarie.ui.user

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.login
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.preload
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.server
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.helper.GDPRHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.ui.areegeografiche.ComuneSelectionListFragment
import com.elmebex.astegiudiziarie.ui.areegeografiche.NationSelectionListFragment.SelectionOperation
import com.elmebex.astegiudiziarie.ui.areegeografiche.NationsSelectionActivityHost
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import com.elmebex.astegiudiziarie.ui.utils.WebViewActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import constants.ExtraKeys
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** The settings tab and what it leads to: profile, places, password, privacy, delete, log out. */
@RunWith(RobolectricTestRunner::class)
class UserSettingsJobsTest {

    /**
     * Set by openSettings and used by pick to drive the lifecycle; it stays null in tests that
     * never call openSettings, which the safe calls in closeMain allow.
     */
    private var main: ActivityController<MainActivity>? = null

    /** MainActivity's search tab watches shared search state: it stops with its test. */
    @After
    fun closeMain() {
        main?.pause()?.stop()?.destroy()
    }

    @Test
    fun settingsLoggedOutShowTheVersionAndTheLoginButton() {
        UserHelper.user = null
        val main = openSettings()
        val settings = main.screen().requireView()
        assertTrue(settings.findViewById<TextView>(R.id.version).text.contains("1.0"))
        assertEquals(View.GONE, settings.findViewById<View>(R.id.layout_profile_edit).visibility)
        // Drains the intents already started, so the check below sees only what the login tap
        // starts.
        startedIntents()
        settings.findViewById<View>(R.id.button_login).performClick()
        assertTrue(startedIntents().any { it.component?.className == UserHostActivity::class.java.name })
    }

    @Test
    fun settingsLoggedInShowTheUserAndOpenEachLink() {
        login()
        val main = openSettings()
        val settings = main.screen().requireView()
        val shown = Screens.texts(settings)
        // The logged-in user's full name and e-mail are shown; the edit row is visible and the
        // confirm row is hidden for a confirmed account.
        assertTrue(shown.containsAll(listOf("Mario Rossi", "mario.rossi@example.com")))
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layout_profile_edit).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.layout_confirm_email).visibility)
        // Replay onboarding and copyrights are hidden by the code, with nothing to open.
        assertEquals(View.GONE, settings.findViewById<View>(R.id.button_replay_onboarding).visibility)
        assertEquals(View.GONE, settings.findViewById<View>(R.id.button_copyrights).visibility)

        // Drains earlier intents, taps the button and waits until at least one activity has
        // started, returning all of them; each caller then requires exactly one.
        fun open(id: Int): List<Intent> {
            startedIntents()
            settings.findViewById<View>(id).performClick()
            var opened = emptyList<Intent>()
            awaitUntil { startedIntents().also { opened = it }.isNotEmpty() }
            return opened
        }
        open(R.id.button_report_a_problem).single().let {
            assertEquals(Intent.ACTION_SEND, it.action)
            // The support address from ExtraKeys must be the single recipient.
            assertEquals(ExtraKeys.getSupportEmail(), it.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        }
        open(R.id.button_about_us).single().let {
            // About us opens the in-app WebViewActivity with the page address in its url extra.
            assertEquals(WebViewActivity::class.java.name, it.component!!.className)
            assertEquals("https://www.portal.example/Home/ChiSiamo?noMaster=true", it.getStringExtra(ExtraKeys.urlKey()))
        }
        open(R.id.button_share_this_app).single().let {
            assertEquals(Intent.ACTION_SEND, it.action)
            assertTrue(it.getStringExtra(Intent.EXTRA_TEXT)!!.contains("play.google.com"))
        }
        open(R.id.button_terms_and_conditions).single().let {
            assertEquals(Intent.ACTION_CHOOSER, it.action)
            // The terms open through a chooser that wraps a viewer intent whose data is a PDF path
            // on the test server.
            val viewer = it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            assertEquals(server.url() + "/doc/informativa-privacy.pdf", viewer.dataString)
        }
        open(R.id.button_crafted_with_love).single().let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://www.developer.example", it.dataString)
        }
    }

    @Test
    fun confirmationEmailIsSentAgainFromSettings() {
        newAccount(confirmed = false) // signed up: logged in with the e-mail still to confirm
        val main = openSettings()
        val settings = main.screen().requireView()
        // The confirm row is shown only while the account's e-mail is unconfirmed.
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layout_confirm_email).visibility)
        settings.findViewById<View>(R.id.button_send_confirmation_email).performClick()
        awaitUntil { Screens.texts(main.window.decorView).contains(str(R.string.email_inviata_con_successo)) }
    }

    @Test
    fun profileShowsTheStoredUserAndSavesTheForm() {
        login()
        val main = openProfile()
        val profile = main.screen().requireView()
        // The city label appears only after the comune lookup, so it is waited for before the
        // other fields are read.
        awaitUntil { text(profile, R.id.city_of_residence) == "Milano (MI)" }
        assertEquals(listOf("Mario", "Rossi", "mario.rossi@example.com", "20121", "Via Roma 1"),
            listOf(R.id.first_name, R.id.last_name, R.id.email_address, R.id.zip, R.id.address).map { text(profile, it) })
        assertTrue(text(profile, R.id.country_of_residence).endsWith("Italia"))

        clickWhenLoaded(profile.findViewById(R.id.button_tipologia_utente))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) // Privato
        profile.findViewById<View>(R.id.gender).performClick()
        // Item 1 of the gender list is the one stored as M, as the server check below shows.
        choose(ShadowDialog.getLatestDialog() as AlertDialog, 1)
        profile.findViewById<View>(R.id.marital_status).performClick()
        // The marital status list comes from the server; five entries mean it has loaded, and item
        // 1 is stored with Id 2.
        awaitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.listView?.adapter?.count == 5 }
        choose(ShadowDialog.getLatestDialog() as AlertDialog, 1)
        profile.findViewById<View>(R.id.date_of_birth).performClick()
        var picker: DatePickerDialog? = null
        // Finds the date picker by its fragment tag and keeps its dialog once it exists.
        awaitUntil { ((main.supportFragmentManager.findFragmentByTag("DatePickerDialog") as DialogFragment?)?.dialog as DatePickerDialog?)?.also { picker = it } != null }
        // DatePicker months are zero-based, so month 4 appears as 05 in the field text.
        picker!!.updateDate(1980, 4, 17)
        picker!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { text(profile, R.id.date_of_birth) == "17-05-1980" }
        assertEquals(listOf(str(R.string.maschio), "Coniugato/a"),
            listOf(R.id.gender, R.id.marital_status).map { text(profile, it) })

        // Saving returns to the settings screen, and only then is the stored user info read.
        save(main)
        awaitUntil { main.screen() is UserSettingsFragment }
        val stored = server.account("mario.rossi")!!.getAsJsonObject("userInfo")
        assertEquals("M", stored.getAsJsonObject("sesso")["value"].asString)
        assertEquals("Privato", stored.getAsJsonObject("tipologiaUser")["Description"].asString)
        assertEquals(2, stored.getAsJsonObject("statoCivile")["Id"].asInt)
        assertTrue(stored["dataNascita"].asString.startsWith("1980-05-17"))
        // The comune id of the residence is stored, and no foreign residence place is set.
        assertEquals(201, stored["idComuneResidenza"].asInt)
        assertNull(stored["localitaEsteraResidenza"])

        // Saved again without picking the gender: it stays, and residence stays the comune.
        main.screen().requireView().findViewById<View>(R.id.layout_profile_edit).performClick()
        // The reopened profile loads again, so the city label is waited for once more.
        awaitUntil { main.screen() is UserProfileFragment && text(main.screen().requireView(), R.id.city_of_residence) == "Milano (MI)" }
        val reopened = main.screen().requireView()
        assertEquals("17-05-1980", text(reopened, R.id.date_of_birth)) // as the picker wrote it
        // A type chosen and a foreign place typed on the screen survive a picker.
        clickWhenLoaded(reopened.findViewById(R.id.button_tipologia_utente))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1) // Professionista
        clickWhenLoaded(reopened.findViewById(R.id.button_categoria_utente))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) // Avvocato
        // Place of birth is typed as free text and must survive the citizenship picker below,
        // which stops and restarts MainActivity.
        fill(reopened, R.id.fiscal_code to "RSSMRA80E17F205X", R.id.place_of_birth to "Lione")
        pick(reopened, R.id.citizenship, "Svizzera")
        assertEquals("Lione", text(reopened, R.id.place_of_birth))
        save(main)
        // The fiscal code reaching the server marks the second save as done.
        awaitUntil { server.account("mario.rossi")!!.getAsJsonObject("userInfo")["codiceFiscale"]?.asString == "RSSMRA80E17F205X" }
        val again = server.account("mario.rossi")!!.getAsJsonObject("userInfo")
        assertEquals("M", again.getAsJsonObject("sesso")["value"].asString)
        assertNull(again["localitaEsteraResidenza"])
        assertEquals("Professionista", again.getAsJsonObject("tipologiaUser")["Description"].asString)
        assertEquals("Avvocato", again.getAsJsonObject("categoria")["descrizione"].asString)
        assertEquals("Lione", again["localitaEsteraNascita"].asString)

        // Opened again, the type and category are tapped before their lists have come: nothing opens.
        awaitUntil { main.screen() is UserSettingsFragment }
        main.screen().requireView().findViewById<View>(R.id.layout_profile_edit).performClick()
        // Commits the navigation now, so the taps below land on the new profile view before its
        // lists arrive.
        main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.executePendingTransactions()
        listOf(R.id.button_tipologia_utente, R.id.button_categoria_utente).forEach { main.screen().requireView().findViewById<View>(it).performClick() }
        // The latest alert is still the category picker from earlier, now closed, so no new one
        // opened.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing)
    }

    @Test
    fun leavingTheProfileBeforeTheSaveIsAnsweredIsHarmless() {
        login()
        val main = openProfile()
        clickWhenLoaded(main.screen().requireView().findViewById(R.id.button_tipologia_utente))
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0) // Privato
        // The save is sent and the profile popped at once; a second updateUserInfo is then
        // awaited, giving the first save's answer time to arrive after the profile is gone.
        save(main)
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        host.findNavController().popBackStack()
        host.childFragmentManager.executePendingTransactions()
        var answered = false
        UserHelper.updateUserInfo { answered = true }
        awaitUntil { answered }
    }

    @Test
    fun placesArePickedFromNationsProvincesAndComuniFilteredBySearch() {
        login()
        val main = openProfile()
        val profile = main.screen().requireView()
        awaitUntil { text(profile, R.id.city_of_residence) == "Milano (MI)" }
        // Each country field starts a picker carrying its own SelectionOperation; only the intent
        // is checked, and no picker is built for it.
        for ((field, operation) in listOf(R.id.country_of_birth to SelectionOperation.NATION_OF_BIRTH,
                R.id.country_of_residence to SelectionOperation.NATION_OF_RESIDENCE)) {
            // Drains older intents, so single() sees only the intent from this tap.
            startedIntents()
            profile.findViewById<View>(field).performClick()
            assertEquals(operation, startedIntents().single().getSerializableExtra(ExtraKeys.selectionKey()))
        }

        // Citizenship: a nation.
        startedIntents()
        profile.findViewById<View>(R.id.citizenship).performClick()
        val citizenship = startedIntents().single()
        val nations = Robolectric.buildActivity(NationsSelectionActivityHost::class.java, citizenship).setup().get()
        assertEquals(str(R.string.citizenship), nations.supportActionBar!!.title)
        search(nations, "fra")
        // Only the text after the first space of each label is compared.
        assertEquals(listOf("Francia"), rows(nations).map { it.substringAfter(" ") })
        clickRow(nations, rows(nations).single())
        assertTrue(nations.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(nations).resultCode)
        // The result is handed to MainActivity by hand, because the picker was built as a separate
        // activity.
        shadowOf(main).receiveResult(citizenship, Activity.RESULT_OK, null)
        awaitUntil { text(profile, R.id.citizenship).endsWith("Francia") }

        // City of residence: a region's province, then its comune.
        startedIntents()
        profile.findViewById<View>(R.id.city_of_residence).performClick()
        val city = startedIntents().single()
        val places = Robolectric.buildActivity(NationsSelectionActivityHost::class.java, city).setup().get()
        search(places, "milano")
        clickRow(places, "Milano (MI)")
        awaitUntil { places.screen() is ComuneSelectionListFragment }
        search(places, "rho")
        assertEquals(listOf("Rho"), rows(places))
        clickRow(places, "Rho")
        // Picking the comune writes its id straight into the global user before the profile gets
        // the result.
        assertEquals(202L, UserHelper.user!!.userInfo!!.idComuneResidenza)
        assertEquals(Activity.RESULT_OK, shadowOf(places).resultCode)
        shadowOf(main).receiveResult(city, Activity.RESULT_OK, null)
        awaitUntil { text(profile, R.id.city_of_residence) == "Rho (MI)" }

        // A foreign residence stays when a comune of birth is picked.
        pick(profile, R.id.country_of_residence, "Svizzera")
        // With a foreign country, the city is typed in, and picking a comune of birth afterwards
        // must not overwrite it.
        fill(profile, R.id.city_of_residence to "Lugano")
        pick(profile, R.id.country_of_birth, "Italia")
        pick(profile, R.id.place_of_birth, "Torino (TO)", "Moncalieri")
        awaitUntil { text(profile, R.id.place_of_birth) == "Moncalieri (TO)" }
        assertEquals("Lugano", text(profile, R.id.city_of_residence))
    }

    @Test
    fun passwordIsChanged() {
        // A fresh account is used, so changing its password leaves the shared login account alone.
        val username = newAccount()
        login(username, PASSWORD)
        val main = openProfile()
        main.screen().requireView().findViewById<View>(R.id.button_change_password).performClick()
        var dialog: DialogFragment? = null
        awaitUntil { (main.supportFragmentManager.findFragmentByTag("ChangePasswordDialog") as DialogFragment?)?.also { dialog = it }?.view != null }
        fill(dialog!!.requireView(), R.id.current_password to PASSWORD, R.id.new_password to "Nuova1234", R.id.confirm_password to "Nuova1234")
        dialog!!.requireView().findViewById<View>(R.id.buttonConfirm).performClick()
        // The test server keeps the password as sent, so the stored value is compared directly.
        awaitUntil { server.account(username)!!["password"].asString == "Nuova1234" }
        awaitUntil { ShadowToast.getTextOfLatestToast() == str(R.string.data_successfully_saved) }
    }

    @Test
    fun privacyConsentsLoadAndSave() {
        val username = newAccount()
        val main = openPrivacy(username)
        val privacy = main.screen().requireView()
        val switches = listOf(R.id.switch_privacy, R.id.switch_aggiornamenti_prodotti, R.id.switch_promozionali)
            .map { privacy.findViewById<Switch>(it) }
        // A new account starts with consents on, on, off, as newAccount sends them.
        awaitUntil { switches.map { it.isChecked } == listOf(true, true, false) }

        switches[1].isChecked = false
        switches[2].isChecked = true
        privacy.findViewById<View>(R.id.button_save).performClick()
        awaitUntil { main.screen() is UserProfileFragment }
        // associate keeps the last record for each type, so the map holds the current value of
        // each consent.
        val latest = server.consents(username).associate { it["idTipoConsenso"].asLong to it["attivo"].asBoolean }
        assertEquals(mapOf(1L to true, 2L to false, 3L to true), latest)
    }

    @Test
    fun privacySaveRefusedIsShownAndALoadAnsweredAfterLeavingIsHarmless() {
        val username = newAccount()
        val main = openPrivacy(username)
        val privacy = main.screen().requireView()
        awaitUntil { privacy.findViewById<Switch>(R.id.switch_privacy).isChecked }
        // Deleting the account through the client leaves the app's stored user in place, so the
        // save is refused by the server.
        CommsHelper.client.deleteUser().execute() // deleted elsewhere; this device is still logged in
        privacy.findViewById<View>(R.id.button_save).performClick()
        awaitUntil { Screens.texts(main.window.decorView).contains("Utente non trovato (404)") }
        // After the refusal, the 404 text is shown and the screen stays on privacy.
        assertTrue(main.screen() is PrivacyFragment)

        // Opened again and left at once: its load, refused now, answers after.
        val host = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!
        host.findNavController().popBackStack()
        awaitUntil { main.screen() is UserProfileFragment }
        main.screen().requireView().findViewById<View>(R.id.button_privacy_management).performClick()
        host.childFragmentManager.executePendingTransactions()
        assertTrue(main.screen() is PrivacyFragment)
        host.findNavController().popBackStack()
        host.childFragmentManager.executePendingTransactions()
        // A second consent status call is awaited, giving the first load's answer time to arrive
        // after its screen is gone.
        var answered = false
        GDPRHelper.getUserConsentStatus { _, _ -> answered = true }
        awaitUntil { answered }
    }

    @Test
    fun accountIsDeletedAfterConfirming() {
        val username = newAccount()
        login(username, PASSWORD)
        val main = openProfile()
        main.screen().requireView().findViewById<View>(R.id.button_delete_account).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Confirming returns to settings, removes the account from the server, clears the global
        // user and shows the explanatory toast.
        awaitUntil { main.screen() is UserSettingsFragment }
        assertTrue(username !in server.usernames())
        assertNull(UserHelper.user)
        assertEquals(str(R.string.user_removal_post_explanation), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logOutAfterConfirming() {
        login()
        val main = openProfile()
        val logout = main.screen().requireView().findViewById<View>(R.id.button_logout)
        logout.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).onBackPressed()
        awaitUntil(2) { logout.isClickable } // closed with back, the button works again
        // The second tap is confirmed with the positive button, which logs out and returns to
        // settings.
        logout.performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { main.screen() is UserSettingsFragment }
        assertNull(UserHelper.user)
    }

    /** MainActivity on its settings tab, reached through the bottom bar. */
    private fun openSettings(): MainActivity {
        // Preloads the app before MainActivity is built.
        preload()
        // The controller is stored in the field so that pick and closeMain can drive this
        // activity's lifecycle.
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().also { this.main = it }.get()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.navigation_settings
        awaitUntil { main.screen() is UserSettingsFragment }
        return main
    }

    private fun openProfile(): MainActivity {
        val main = openSettings()
        main.screen().requireView().findViewById<View>(R.id.layout_profile_edit).performClick()
        awaitUntil { main.screen() is UserProfileFragment }
        return main
    }

    /**
     * The user picks a place: the field opens the picker, which covers the profile; each level is
     * searched and its row tapped; then the profile comes back and gets the answer.
     */
    private fun openPrivacy(username: String): MainActivity {
        // Logs the account in first, so the profile and privacy screens show its data.
        login(username, PASSWORD)
        val main = openProfile()
        main.screen().requireView().findViewById<View>(R.id.button_privacy_management).performClick()
        awaitUntil { main.screen() is PrivacyFragment }
        return main
    }

    private fun pick(profile: View, field: Int, vararg names: String) {
        // Drains older intents, so the field's tap yields exactly one.
        startedIntents()
        profile.findViewById<View>(field).performClick()
        val intent = startedIntents().single()
        // MainActivity is paused and stopped as if the picker covered it, and the profile fields
        // must survive this.
        main!!.pause().stop()
        val picker = Robolectric.buildActivity(NationsSelectionActivityHost::class.java, intent).setup().get()
        for (name in names) {
            val level = picker.screen()
            // The query is the name up to its bracketed province, in lower case: for "Torino (TO)"
            // it is "torino".
            search(picker, name.substringBefore(" (").lowercase())
            awaitUntil { rows(picker).any { it.endsWith(name) } }
            clickRow(picker, rows(picker).first { it.endsWith(name) })
            // Every name but the last leads to a deeper level, so the loop waits for a new
            // fragment before searching again.
            if (name != names.last()) awaitUntil { picker.screen() !== level }
        }
        assertTrue(picker.isFinishing)
        // The picker's own result code is handed to MainActivity, which is then restarted and
        // resumed.
        shadowOf(main!!.get()).receiveResult(intent, shadowOf(picker).resultCode, null)
        main!!.restart().resume()
    }

    private fun save(main: MainActivity) {
        // The save item exists only once the screen has set its menu, so it is waited for.
        awaitUntil { main.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_save) != null }
        main.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_save, 0)
    }

    private fun text(view: View, id: Int) = view.findViewById<EditText>(id).text.toString()

    private fun choose(dialog: AlertDialog, position: Int) =
        dialog.listView.performItemClick(null, position, position.toLong())

    private fun search(activity: NationsSelectionActivityHost, query: String) =
        activity.screen().requireView().findViewById<SearchView>(R.id.searchView).setQuery(query, false)

    /** The labels of the list rows shown, once laid out. */
    private fun rows(activity: NationsSelectionActivityHost): List<String> {
        val list = activity.screen().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Rows are read only after any pending layout has run, so the children match the current
        // filter.
        awaitUntil { !list.isLayoutRequested }
        return (0 until list.childCount).map { list.getChildAt(it).findViewById<TextView>(R.id.label).text.toString() }
    }

    private fun clickRow(activity: NationsSelectionActivityHost, label: String) {
        val list = activity.screen().requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // Waits until the label is among the drawn rows, then taps the first row whose label
        // matches exactly.
        awaitUntil { rows(activity).contains(label) }
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.label).text.toString() == label }.performClick()
    }
}
