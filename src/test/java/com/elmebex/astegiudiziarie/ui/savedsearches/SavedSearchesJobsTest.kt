/*
 * Drives MainActivity under Robolectric to the saved searches tab and checks what its list shows
 * and does against the in-process test server reached through TestOIApplication. It covers the
 * counts and new-result status, the login row when no one is logged in, and opening, deleting and
 * renaming a search. It also covers the per-search and global e-mail switches, and leaving the tab
 * while answers are still pending. Each test starts from start(), then sets up its user
 * (TestOIApplication.login or TestUsers.signUpAndLogin) before openTab builds the activity.
 * openTab fills the shared main and list fields that row, text and latestAlert read, so it must
 * run first. Background answers are waited for with awaitUntil, and each dialog button click is
 * followed by idling the main looper so the posted work runs before server state is checked.
 */
package com.elmebex.astegiudiziarie.ui.savedsearches

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.recyclerview.widget.RecyclerView
import app.adapter.SavedSearchesAdapter
import app.search.SearchSingletons
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.server
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.RicercaSalvata
import com.elmebex.astegiudiziarie.comms.model.User
import com.elmebex.astegiudiziarie.ui.TestUsers
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import com.elmebex.astegiudiziarie.ui.user.UserHostActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers

/** The saved searches tab, reached from MainActivity's bottom navigation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SavedSearchesJobsTest {

    @Before
    fun start() {
        // UserHelper.user is global state, so it is cleared before each test, which then sets its
        // own user or stays logged out.
        UserHelper.user = null
        TestOIApplication.preload()
    }

    /**
     * Set by openTab and read by the helpers below; they are lateinit, so any use before openTab
     * throws.
     */
    private lateinit var main: MainActivity
    private lateinit var list: RecyclerView

    /** Opens MainActivity and taps the saved searches tab, waiting until the list has [rows] rows drawn. */
    private fun openTab(rows: Int, answerLocation: Boolean = true) {
        // setup() takes the activity through create, start and resume, so its start screen (the
        // search tab) is up and has already asked for location.
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // A test can skip this to give the answer later, at a moment of its own choosing.
        if (answerLocation) answerLocation()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.navigation_saved_searches
        // The tab switch completes asynchronously, so the list is looked up only once a
        // recycler_view with a SavedSearchesAdapter is attached.
        awaitUntil { main.findViewById<RecyclerView>(R.id.recycler_view)?.adapter is SavedSearchesAdapter }
        list = main.findViewById(R.id.recycler_view)
        // Both conditions are needed because row() searches only attached children, so a matching
        // item count alone could leave nothing to find; a logged-out user gets a single row, so
        // callers pass 1 there.
        awaitUntil { list.adapter!!.itemCount == rows && list.childCount > 0 }
    }

    /** The user answers (no) the location question the start screen (the search tab) asks. */
    private fun answerLocation() {
        // Denies every permission of the last request, with one PERMISSION_DENIED per requested
        // permission so the arrays match in length: a request for two permissions gets an IntArray
        // of two DENIED values.
        val asked = shadowOf(main).lastRequestedPermission
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    }

    /**
     * Searches only the attached children by their search_name text; first throws
     * NoSuchElementException when no drawn row has that name.
     */
    private fun row(name: String): View = (0 until list.childCount).map { list.getChildAt(it) }
        .first { it.findViewById<TextView>(R.id.search_name)?.text == name }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    /**
     * The cast fails when the latest dialog is not an AppCompat AlertDialog, such as the rename
     * BottomSheetDialog.
     */
    private fun latestAlert() = ShadowDialog.getLatestDialog() as AlertDialog

    @Test
    fun listShowsTheSearchesWithTheirNewResults() {
        // The login user has two saved searches, so the header reads the count, a space, then the
        // plural label.
        TestOIApplication.login()
        openTab(2)
        awaitUntil { text(R.id.results_count) == "2 " + main.getString(R.string.ricerche_salvate) }
        // Viewed 5 days ago; one lot of the province was published since.
        fun status() = row("Immobili a Milano").findViewById<TextView>(R.id.status)
        // The status view is looked up again on each poll because the row may be rebound; isShown
        // waits until it is visible.
        awaitUntil { status().isShown }
        assertEquals(main.getString(R.string.theres_a_new_asset_in_the_search), status().text)
    }

    @Test
    fun loggedOutShowsLoginAndRegisterAndRegisterOpensSignup() {
        // Logged out, the adapter holds a single row that carries the login and register buttons.
        openTab(1)
        val row = list.getChildAt(0)
        assertTrue(row.findViewById<Button>(R.id.button_login).text.isNotBlank())
        assertFalse(main.findViewById<View>(R.id.layout_notifications).isShown)
        row.findViewById<Button>(R.id.button_register).performClick()
        // Drains the started activities in order until one targets UserHostActivity, skipping any
        // others; if none matches, the sequence ends and first throws.
        val intent = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component!!.className == UserHostActivity::class.java.name }
        val host = Robolectric.buildActivity(UserHostActivity::class.java, intent).setup().get()
        // The register button must make the host start on the signup graph rather than on login.
        assertEquals(R.id.nav_signup, host.findNavController(R.id.nav_host_fragment).graph.id)
    }

    @Test
    fun aUserKeptWithoutLoginGetsOneLoginRow() {
        // A user with two searches is set straight into UserHelper without a login, and the tab
        // still shows the single login row instead of two search rows.
        UserHelper.user = User(ricercheSalvate = listOf(RicercaSalvata(descrizione = "A"), RicercaSalvata(descrizione = "B")))
        openTab(1)
        assertTrue(list.getChildAt(0).findViewById<Button>(R.id.button_login).text.isNotBlank())
    }

    @Test
    fun openingASearchRestoresItOnTheSearchTabAndRunsIt() {
        TestUsers.signUpAndLogin(searches = listOf("Case a Milano"))
        // The location question is left open here so that it can be answered later, when the
        // search tab no longer has a view.
        openTab(1, answerLocation = false)
        // Clearing the province shows that the value checked after navigation comes from restoring
        // the saved search.
        SearchSingletons.repository.searchParameters.provincia = null
        row("Case a Milano").performClick()
        val nav: NavController = main.findNavController(R.id.nav_host_fragment)
        awaitUntil { nav.currentDestination?.id == R.id.searchResultsFragment }
        assertEquals("Milano", SearchSingletons.repository.searchParameters.provincia)
        // One search destination, the one with the restore flag, between the saved searches and the results.
        val search = nav.previousBackStackEntry!!
        assertEquals(R.id.navigation_search, search.destination.id)
        assertTrue(search.arguments!!.getBoolean(constants.ExtraKeys.restoreSearchKey()))
        answerLocation() // answered only now, when the search tab has no view
        // Popping the results leaves the search destination on top, so the entry below it must be
        // the saved searches tab.
        nav.popBackStack()
        assertEquals(R.id.navigation_saved_searches, nav.previousBackStackEntry!!.destination.id)
    }

    @Test
    fun deletingAsksFirstAndTheLastOneLeavesTheEmptyRow() {
        val user = TestUsers.signUpAndLogin(searches = listOf("Prima", "Seconda"))
        openTab(2)
        row("Prima").findViewById<AppCompatButton>(R.id.buttonDelete).performClick()
        // Cancelling the confirmation must leave both searches on the server.
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        // Idling the main looper runs the work that the button click posted before the server is
        // checked.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, server.savedSearches(user).size)

        row("Prima").findViewById<AppCompatButton>(R.id.buttonDelete).performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Waits on the server and the adapter together, then on the layout, because the list drops
        // the row only after the delete is answered.
        awaitUntil { server.savedSearches(user).size == 1 && list.adapter!!.itemCount == 1 }
        awaitUntil { list.childCount == 1 }
        // With one search left, the header switches to the singular label.
        assertEquals("1 " + main.getString(R.string.saved_search), text(R.id.results_count))

        row("Seconda").findViewById<AppCompatButton>(R.id.buttonDelete).performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        awaitUntil { server.savedSearches(user).isEmpty() }
        // Deleting the last search leaves one placeholder row without a search_name, and the
        // header count is hidden.
        awaitUntil { list.childCount == 1 && list.getChildAt(0).findViewById<View>(R.id.search_name) == null }
        assertEquals(1, list.adapter!!.itemCount)
        assertEquals(View.GONE, main.findViewById<View>(R.id.results_count).visibility)
    }

    @Test
    fun renamingRefusesAnEmptyNameThenSavesTheNewOne() {
        val user = TestUsers.signUpAndLogin(searches = listOf("Vecchio nome"))
        openTab(1)
        row("Vecchio nome").findViewById<AppCompatButton>(R.id.buttonRename).performClick()
        val sheet = ShadowDialog.getLatestDialog() as BottomSheetDialog
        val name = sheet.findViewById<TextInputEditText>(R.id.search_name)!!
        val confirm = sheet.findViewById<AppCompatButton>(R.id.button_confirm_edit)!!

        // A name of only spaces is refused with an error on the field, while the sheet stays open
        // and the button stays enabled.
        name.setText("  ")
        confirm.performClick()
        assertEquals("Deve essere specificato un nome", sheet.findViewById<TextInputLayout>(R.id.til_search_name)!!.error)
        assertTrue(confirm.isEnabled)
        assertTrue(sheet.isShowing)

        // The trailing space must be trimmed before saving, as the server check shows.
        name.setText("Nuovo nome ")
        confirm.performClick()
        awaitUntil { !sheet.isShowing }
        assertEquals("Nuovo nome", server.savedSearches(user).single().get("descrizione").asString)
        awaitUntil { Screens.texts(list).contains("Nuovo nome") }
    }

    @Test
    fun emailAlertsOfOneSearchGoOnAndOff() {
        TestOIApplication.login()
        openTab(2)
        awaitUntil { main.findViewById<View>(R.id.layout_notifications).isShown }
        val auto = "Auto fino a 10.000 euro"
        // Reads this search's stored flag from the server on each call; first throws if no search
        // has that description.
        fun stored() = server.savedSearches("mario.rossi").first { it.get("descrizione").asString == auto }
            .get("notificheMail").asBoolean
        // The starting value is not assumed, so the test works whichever way the flag begins; two
        // clicks must bring it back on both the server and the switch.
        val before = stored()
        row(auto).findViewById<Switch>(R.id.switch_email).performClick()
        awaitUntil { stored() != before }
        row(auto).findViewById<Switch>(R.id.switch_email).performClick()
        awaitUntil { stored() == before }
        assertEquals(before, row(auto).findViewById<Switch>(R.id.switch_email).isChecked)
    }

    @Test
    fun leavingTheTabBeforeItsAnswersArriveIsHarmless() {
        val user = TestUsers.signUpAndLogin()
        openTab(1)
        val tabs = main.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        // The activity's own controller is taken by reflection, so the lifecycle is driven on this
        // instance instead of on a newly built one.
        val screen = ReflectionHelpers.getField<ActivityController<*>>(shadowOf(main), "controller")
        // Back to the app on this tab, whose start asks for the user's data and consents, the user leaves it at once.
        screen.pause().stop().restart().start()
        tabs.selectedItemId = R.id.navigation_search
        screen.resume()
        // settle polls awaitUntil until the wall clock passes a point 1500 ms ahead, which gives
        // late answers time to arrive.
        fun settle() = (System.currentTimeMillis() + 1500).let { end -> awaitUntil { System.currentTimeMillis() > end } }
        settle()

        // On the tab again, the user turns the e-mail alerts on and leaves before the server answers.
        tabs.selectedItemId = R.id.navigation_saved_searches
        // The switch counts as bound once its private checked-change listener is set; a click
        // before that would not reach the screen's handler.
        awaitUntil { main.findViewById<Switch>(R.id.switch_email)?.let { ReflectionHelpers.getField<Any?>(it, "mOnCheckedChangeListener") } != null }
        // Both the click and the tab change run inside synchronized(server), so no server code
        // locked on the same object can run until both are done, and the answer arrives after the
        // tab is left.
        synchronized(server) {
            main.findViewById<Switch>(R.id.switch_email).performClick()
            tabs.selectedItemId = R.id.navigation_search
        }
        settle()
        // The flag is saved even though its screen is gone, and the app stays on the search tab.
        assertTrue(server.account(user).get("notificheMail").asBoolean)
        assertEquals(R.id.navigation_search, main.findNavController(R.id.nav_host_fragment).currentDestination?.id)
    }

    @Test
    fun globalEmailSwitchAsksForTheNewsletterConsentThenSavesTheFlag() {
        // With newsletter false, the type 2 consent starts off, so turning the global switch on
        // must ask for it.
        val user = TestUsers.signUpAndLogin(newsletter = false)
        openTab(1)
        val email = main.findViewById<Switch>(R.id.switch_email)
        // The consent status arrives in the background, then the switch is bound.
        awaitUntil { ReflectionHelpers.getField<Any?>(email, "mOnCheckedChangeListener") != null }
        assertFalse(email.isChecked)
        // Uses the last type 2 record, so the most recent change is the one counted.
        fun newsletterGiven() = server.consents(user).last { it.get("idTipoConsenso").asLong == 2L }.get("attivo").asBoolean

        // Cancelled: switch back off, nothing sent.
        email.performClick()
        assertTrue(Screens.texts(latestAlert().window!!.decorView).contains(main.getString(R.string.missing_privacy_content)))
        latestAlert().getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(email.isChecked)
        assertTrue(email.isEnabled)
        assertFalse(newsletterGiven())

        // Consent given: sent, then the user's flag saved.
        email.performClick()
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // Waits on isEnabled as well as the stored flag, so the screen has finished its round
        // before the checks.
        awaitUntil { server.account(user).get("notificheMail").asBoolean && email.isEnabled }
        assertTrue(newsletterGiven())
        assertTrue(email.isChecked)

        // Off again: no consent asked.
        val dialogs = ShadowDialog.getShownDialogs().size
        email.performClick()
        awaitUntil { !server.account(user).get("notificheMail").asBoolean && email.isEnabled }
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size)
    }
}
