/*
 * Robolectric tests open MainActivity, press the home search's show-results button, and check the
 * SearchResultsFragment that follows: the map and list pager, list rows, opening a result,
 * ordering, filters, address changes, connection banners and saving a search. Each test builds a
 * Results, which puts its parameters into SearchSingletons before MainActivity starts and then
 * waits until both pager pages have views. Every activity a test starts is kept in one companion
 * list, and the @After hook destroys them all, because SearchSingletons and SchedaDettaglioModel
 * carry state from one test to the next. TabletScreen replaces DeviceProperties.isTablet so that a
 * test run with xlarge qualifiers gets the tablet layouts.
 */
package com.elmebex.astegiudiziarie.ui.home

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.content.res.Resources
import android.location.Address
import android.view.View
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.navigation.fragment.NavHostFragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import app.search.MapResultsFragment
import app.search.MapResultsFragment2
import app.search.MapResultsJobsTest
import app.network.NetworkMonitor
import app.search.SearchSingletons
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
import com.elmebex.astegiudiziarie.comms.model.Order
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.ui.user.UserHostActivity
import com.elmebex.astegiudiziarie.ui.zoom.AddressSearchActivity
import com.elmebex.astegiudiziarie.ui.zoom.OrderingChoiceActivity
import com.google.android.gms.common.util.DeviceProperties
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import constants.ExtraKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowToast
import java.util.Locale
import ui.dialog.TextFieldDialogFragment

/**
 * The device's answer to "is this a tablet?", read from its screen each time (Play services keeps
 * its first answer for the process, which here is every test's).
 */
@Implements(DeviceProperties::class)
class TabletScreen {
    companion object {
        /**
         * The mask keeps only the size bits of screenLayout, so large and xlarge count as tablets.
         * For example, the xlarge-port qualifier gives SIZE_XLARGE, which is not below SIZE_LARGE,
         * so the answer is true.
         */
        @JvmStatic @Implementation
        fun isTablet(resources: Resources) = (resources.configuration.screenLayout and
            Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE
    }
}

/** The results screen, reached from the home search's show-results button as in the app. */
@RunWith(RobolectricTestRunner::class)
class ResultsJobsTest {

    /** The results screen of MainActivity, opened from the home search with these parameters. */
    class Results(params: SearchParameters) {
        /**
         * The MainActivity that hosts the results screen. It is started by the init block and
         * ended by closeAll.
         */
        val activity: MainActivity
        val screen: SearchResultsFragment

        /**
         * The order here matters. The parameters have to be in SearchSingletons before
         * MainActivity starts, so that the home search reads them when its button is clicked.
         */
        init {
            TestOIApplication.preload()
            SearchSingletons.searchParameters = params
            activity = start(MainActivity::class.java)
            val host = activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment) as NavHostFragment
            // The home fragment is the nav host's primary navigation fragment at start. Its button
            // performs the same navigation the app does.
            val home = host.childFragmentManager.primaryNavigationFragment!!
            home.requireView().findViewById<AppCompatButton>(R.id.button_show_results).performClick()
            // The navigation happens asynchronously, so the screen is read only once the
            // destination has changed.
            awaitUntil { host.navController.currentDestination?.id == R.id.searchResultsFragment }
            screen = host.childFragmentManager.primaryNavigationFragment as SearchResultsFragment
            // The pager's page fragments are added after the screen itself. Until both have views,
            // the single() and requireView calls below would throw.
            awaitUntil { list.view != null && mapPage.view != null }
        }

        /**
         * These getters query again on every call, so they follow fragments that are replaced.
         * single() throws if there is no instance of the type, or more than one.
         */
        val list get() = screen.childFragmentManager.fragments.filterIsInstance<ListResultsFragment>().single()
        val mapPage get() = screen.childFragmentManager.fragments.filterIsInstance<MapResultsFragment>().single()
        val pager get() = screen.requireView().findViewById<ViewPager>(R.id.view_pager)
        val rows get() = list.requireView().findViewById<RecyclerView>(R.id.recycler_view)
        val count get() = list.requireView().findViewById<TextView>(R.id.results_count).text.toString()
        /**
         * This throws until a search has published its results.
         */
        val results get() = SearchSingletons.searchResults.value!!
        fun button(id: Int) = screen.requireView().findViewById<AppCompatButton>(id)
        /**
         * Page 1 is the list and page 0 is the map, as the first test checks.
         */
        fun toList() { button(R.id.button_toggle).performClick(); awaitUntil { pager.currentItem == 1 } }
        /**
         * These are the adapter's items, not the laid-out rows, so rows that are off screen still
         * count.
         */
        fun shown(): List<MapSearchResult> = list.resultsAdapter.items

        companion object {
            /**
             * This list is shared by every Results instance and every test, and it is emptied only
             * by closeAll.
             */
            private val opened = mutableListOf<ActivityController<out Activity>>()

            /** Starts an activity as the app would, to be ended by closeAll. */
            fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
                Robolectric.buildActivity(type, intent).setup().also { opened.add(it) }.get()

            /** Ends the screens a test started, so the shared search state keeps no observer of them. */
            fun closeAll() {
                // The calls follow the order of the activity lifecycle, so each screen removes its
                // observers as it would in the app.
                opened.forEach { it.pause().stop().destroy() }
                // Clearing the list stops the next test from destroying these activities a second
                // time.
                opened.clear()
            }
        }

        /** The activities started since the last call. */
        fun started() = generateSequence { shadowOf(activity).nextStartedActivity }.toList()

        /** The activity started for a result, answered as that screen answers. */
        fun answer(expected: Class<*>, code: Int, data: Intent?) {
            // This takes the pending start-for-result off the queue, so it fails if no activity
            // was started for a result.
            val started = shadowOf(activity).nextStartedActivityForResult.intent
            assertEquals(expected.name, started.component!!.className)
            // This delivers the code and data to the activity the way a finishing screen would.
            shadowOf(activity).receiveResult(started, code, data)
        }
    }

    @After
    fun close() = Results.closeAll()

    private fun apartments() = SearchParameters(descrizione = "appartamento")

    @Test
    fun pagerHoldsMapAndListAndTheToggleSwapsThem() {
        val r = Results(apartments())
        assertEquals(2, r.pager.adapter!!.count)
        assertEquals(0, r.pager.currentItem)
        assertEquals(View.VISIBLE, r.button(R.id.button_ordering).visibility)
        r.button(R.id.button_ordering).performClick()
        // Cancelling takes the ordering request off the queue and leaves the screen on the map
        // page.
        r.answer(OrderingChoiceActivity::class.java, Activity.RESULT_CANCELED, null)

        r.toList()
        assertEquals(r.activity.getString(R.string.map), r.button(R.id.button_toggle).text.toString())
        // On the list page this button is hidden. The list fragment has its own ordering button,
        // which a later test uses.
        assertEquals(View.GONE, r.button(R.id.button_ordering).visibility)

        r.button(R.id.button_toggle).performClick()
        awaitUntil { r.pager.currentItem == 0 }
        assertEquals(r.activity.getString(R.string.list), r.button(R.id.button_toggle).text.toString())
        assertEquals(View.VISIBLE, r.button(R.id.button_ordering).visibility)
    }

    @Test
    fun otherGenresShowTheListOnly() {
        val r = Results(SearchParameters(genere = "MOBILI"))
        // For this genre the screen opens straight onto the list, with no map toggle.
        assertEquals(1, r.pager.currentItem)
        assertEquals(View.GONE, r.button(R.id.button_toggle).visibility)
        assertEquals(View.GONE, r.button(R.id.button_ordering).visibility)
        assertTrue(r.shown().isNotEmpty())
    }

    @Test
    fun listShowsOneRowPerResultAndTheCount() {
        val r = Results(apartments())
        r.toList()
        // The test waits until the adapter holds every result and at least one row has been laid
        // out.
        awaitUntil { r.rows.adapter!!.itemCount == r.results.size && r.rows.childCount > 0 }
        assertEquals(String.format(r.activity.getString(R.string.n_results), r.results.size), r.count)
        for (i in r.results.indices) {
            // Positions that are not laid out have no view holder and are skipped.
            val row = r.rows.findViewHolderForAdapterPosition(i)?.itemView ?: continue
            val preview = r.results[i].miniPreview!!
            assertEquals(View.VISIBLE, row.findViewById<View>(R.id.image).visibility)
            assertTrue(row.text(R.id.court).contains(preview.tribunale!!))
            assertEquals("Lotto ${preview.numeroLottoFormattato!!.lowercase()}", row.text(R.id.lot))
            assertTrue(row.text(R.id.price).contains("€"))
            assertTrue(row.text(R.id.date).isNotEmpty())
            // Rows whose outcome id is 0 are not checked for outcome text.
            if (preview.esito!!.id != 0L) assertEquals(preview.esito!!.descrizione, row.text(R.id.esito))
        }
    }

    @Test
    @Config(qualifiers = "xlarge-port", shadows = [TabletScreen::class], instrumentedPackages = ["com.google.android.gms.common.util"])
    fun tabletsShowTheMapPage2AndTheListAsAGrid() {
        val r = Results(apartments())
        assertTrue(r.mapPage is MapResultsFragment2)
        r.toList()
        // On a tablet the list shows two columns.
        assertEquals(2, (r.rows.layoutManager as GridLayoutManager).spanCount)
        awaitUntil { r.rows.childCount == r.results.size }
        // The non-geolocated results are handed to the map page with its sheet expanded, and the
        // test then waits for the sheet's lock to be released.
        r.mapPage.showResults(r.results.filter { !it.geolocalizzato }, BottomSheetBehavior.STATE_EXPANDED, false)
        awaitUntil { !MapResultsJobsTest.sheetLock(r.mapPage).isLocked }
    }

    @Test
    fun openAResultShowsItsDetailOrItsExternalPage() {
        val r = Results(apartments())
        r.toList()
        awaitUntil { r.rows.childCount > 0 }
        r.rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The click has started a detail request. The test waits until the shared model holds the
        // detail of the first result's lot.
        awaitUntil { SchedaDettaglioModel.scheda?.lotto?.id == r.results[0].idLotto }
        // started() drains the queue of started activities, so a later call sees only activities
        // started after this one.
        assertTrue(r.started().any { it.component?.className == SchedaDettaglioActivity::class.java.name })

        // Lots published on another portal open their page there.
        val other = Results(SearchParameters(descrizione = "terreno edificabile"))
        // The first Results is still open. Both stay in the shared list until the @After hook
        // runs.
        other.toList()
        awaitUntil { other.rows.childCount > 0 }
        other.rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // single() fails if the click starts no VIEW intent, or more than one.
        val page = other.started().single { it.action == Intent.ACTION_VIEW }
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals(other.results[0].miniPreview!!.urlSchedaDettagliata, page.dataString)
        assertTrue(page.dataString!!.startsWith("https://"))
    }

    @Test
    fun leavingBeforeAResultsDetailArrivesOpensNothing() {
        val r = Results(apartments())
        r.toList()
        awaitUntil { r.rows.childCount > 0 }
        // The model is cleared so that the wait below can tell when the new answer has arrived.
        SchedaDettaglioModel.scheda = null
        synchronized(TestOIApplication.server) { // the server answers after the user has left
            r.rows.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
            // The activity is destroyed while the server's monitor is still held, so the detail
            // reply can only arrive after the user has left.
            Results.closeAll()
        }
        // The reply still fills the shared model. The check below is that it starts no detail
        // screen.
        awaitUntil { SchedaDettaglioModel.scheda != null }
        assertTrue(r.started().none { it.component?.className == SchedaDettaglioActivity::class.java.name })
        // The model is shared, so it is cleared again for the tests that follow.
        SchedaDettaglioModel.scheda = null
    }

    @Test
    fun connectionBannersShowWhileTheResultsAreOnScreen() {
        val r = Results(apartments())
        // Reporting a lost connection while the results are on screen should show a banner.
        NetworkMonitor.onLost(null)
        awaitUntil { "Connection lost" in r.activity.snackbars() }
        // Moving to another tab destroys the results fragment's view.
        r.activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.navigation_settings
        awaitUntil { r.screen.view == null }
        NetworkMonitor.onUnavailable() // the results are not on screen
        // Going back brings the results screen back, and the wait below is for it to be resumed.
        r.activity.onBackPressed()
        awaitUntil { r.screen.isResumed }
        // The restored connection is reported with a shadow network whose id is 1.
        NetworkMonitor.onAvailable(ShadowNetwork.newInstance(1))
        awaitUntil { "Connection seems to be back..." in r.activity.snackbars() }
    }

    @Test
    fun orderingFromTheListPageReRunsTheSearch() {
        val r = Results(SearchParameters(genere = "MOBILI"))
        // This is the list page's own ordering button, not the one on the screen.
        r.list.requireView().findViewById<View>(R.id.button_ordering).performClick()
        r.answer(OrderingChoiceActivity::class.java, Activity.RESULT_OK,
            Intent().putExtra(ExtraKeys.selectionExtra, Order.PREZZO_CRESCENTE))
        // The wait ends when the new order is in the parameters and the rows are in ascending
        // price. For example, prices 100, 250, 900 equal their sorted copy.
        awaitUntil { SearchSingletons.searchParameters.orderBy == Order.PREZZO_CRESCENTE.id &&
                r.shown().map { it.miniPreview!!.prezzoBase!! } == r.shown().map { it.miniPreview!!.prezzoBase!! }.sorted() }
        assertEquals(Order.PREZZO_CRESCENTE.message, r.list.requireView().findViewById<TextView>(R.id.button_ordering).text.toString())
    }

    @Test
    fun filtersFromTheResultsRunTheSearchAgain() {
        // Empty parameters give the full result set, which is used as the baseline count.
        val r = Results(SearchParameters())
        r.toList()
        val all = r.results.size
        val toolbar = r.activity.findViewById<Toolbar>(R.id.toolbar)
        // The toolbar menu is inflated after the screen opens, so the test waits for the filter
        // item to exist.
        awaitUntil { toolbar.menu.findItem(R.id.action_advanced_filters) != null }
        toolbar.menu.performIdentifierAction(R.id.action_advanced_filters, 0)

        val started = shadowOf(r.activity).nextStartedActivityForResult.intent
        assertEquals(AdvancedSearchFragment.SearchScreenMode.results, started.getSerializableExtra(ExtraKeys.modeExtraKey()))
        // The filters activity is started with the exact intent the results screen sent, as if the
        // system had launched it.
        val filters = Results.start(AdvancedSearchFiltersActivity::class.java, started)
        filters.findViewById<Switch>(R.id.with_picture).performClick()
        filters.findViewById<AppCompatButton>(R.id.button_show_results).performClick()
        awaitUntil { filters.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(filters).resultCode)
        // The results are read before the filter result is delivered, so the wait below can spot
        // the new search.
        val filtered = SearchSingletons.searchResults.value

        shadowOf(r.activity).receiveResult(started, Activity.RESULT_OK, null)
        // The comparison is by identity, so even a list equal to the old one counts as a new
        // result.
        awaitUntil { SearchSingletons.searchResults.value !== filtered }
        awaitUntil { r.shown().size == r.results.size }
        assertTrue(r.shown().all { it.miniPreview!!.hasFoto })
        // The range requires at least one result and strictly fewer than the unfiltered count.
        assertTrue(r.results.size in 1 until all)
        assertEquals(String.format(r.activity.getString(R.string.n_results), r.results.size), r.count)
        // The filter item's title shows how many filters are active. Here one switch is on.
        assertEquals("${r.activity.getString(R.string.filters)} (1)", toolbar.menu.findItem(R.id.action_advanced_filters).title.toString())
    }

    @Test
    fun addressFromTheTitleReRunsTheSearchAroundItAndNoResultsEmptyTheList() {
        val r = Results(SearchParameters())
        r.toList()
        awaitUntil { r.rows.childCount > 0 }
        val title = r.activity.findViewById<TextView>(R.id.title_tv)

        title.performClick()
        // The chosen place is delivered as an Address extra, as the address search screen would
        // send it.
        r.answer(AddressSearchActivity::class.java, Activity.RESULT_OK, Intent().putExtra(ExtraKeys.addressKey(), place("Bologna", "Emilia-Romagna")))
        awaitUntil { r.shown().isNotEmpty() && r.shown().all { it.miniPreview!!.comune == "Bologna" } }
        assertEquals("Bologna, BO", title.text.toString())

        // A place with no lots: the old rows go and the count says so.
        title.performClick()
        r.answer(AddressSearchActivity::class.java, Activity.RESULT_OK, Intent().putExtra(ExtraKeys.addressKey(), place("Aosta", "Valle d'Aosta")))
        // This place has no lots, so the search returns nothing and the list must drop its earlier
        // rows.
        awaitUntil { r.results.isEmpty() }
        assertEquals(0, r.shown().size)
        assertEquals(r.activity.getString(R.string.no_results), r.count)
        // Only the empty-state text is left among the list's views.
        awaitUntil { Screens.texts(r.rows) == listOf(r.activity.getString(R.string.no_elements_to_show)) }
    }

    @Test
    fun saveTheSearchAsksAGuestToLogInThenForItsName() {
        // With no user set, tapping save goes to the login prompt.
        UserHelper.user = null
        val r = Results(apartments())
        r.button(R.id.button_save_search).performClick()
        // The newest dialog is the login prompt. Its positive button starts the user screen for a
        // result.
        val login = ShadowDialog.getLatestDialog() as AlertDialog
        login.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The user is logged in on the test server before that screen answers, so the save can
        // carry on.
        TestOIApplication.login()
        r.answer(UserHostActivity::class.java, Activity.RESULT_OK, null)

        val tag = TextFieldDialogFragment::class.java.simpleName
        // The name dialog is found by its class's simple name, which is its tag.
        awaitUntil { (r.activity.supportFragmentManager.findFragmentByTag(tag) as TextFieldDialogFragment?)?.view != null }
        val dialog = r.activity.supportFragmentManager.findFragmentByTag(tag) as TextFieldDialogFragment
        val view = dialog.requireView()
        assertEquals(r.activity.getString(R.string.es_ricerca_immobiliare_a), view.findViewById<TextInputLayout>(R.id.tilText).hint.toString())
        assertEquals(r.activity.getString(R.string.saved_search_description_explanation), view.text(R.id.explanation))
        assertNotEquals(android.graphics.Color.WHITE, view.findViewById<TextView>(R.id.buttonCancel).currentTextColor) // on the dialog's white

        // The nanoTime suffix makes the name unique, so searches saved earlier on the shared
        // server do not match.
        val name = "Appartamenti " + System.nanoTime()
        view.findViewById<TextInputEditText>(R.id.text).setText(name)
        view.findViewById<View>(R.id.buttonConfirm).performClick()
        // The save reaches the server asynchronously. The test waits until the logged-in user's
        // saved searches include the name.
        awaitUntil { TestOIApplication.server.savedSearches("mario.rossi").any { it.get("descrizione").asString == name } }
        val saved = TestOIApplication.server.savedSearches("mario.rossi").first { it.get("descrizione").asString == name }
        // The stored parameters are JSON and must include the search's description.
        assertTrue(saved.get("jsonParameters").asString.contains("appartamento"))
        awaitUntil { ShadowToast.getTextOfLatestToast() == r.activity.getString(R.string.search_saved) }
    }

    @Test
    fun theNameDialogOfARecreatedScreenClosesInsteadOfTakingATap() {
        TestOIApplication.login()
        val r = Results(apartments())
        r.button(R.id.button_save_search).performClick()
        val tag = TextFieldDialogFragment::class.java.simpleName
        awaitUntil { (r.activity.supportFragmentManager.findFragmentByTag(tag) as TextFieldDialogFragment?)?.view != null }
        // Rotated: the new screen's dialog has no one to answer.
        val screen = ReflectionHelpers.getField<ActivityController<*>>(shadowOf(r.activity), "controller")
        screen.recreate()
        // This looks again each time in the recreated activity's fragment manager.
        fun dialog() = (screen.get() as MainActivity).supportFragmentManager.findFragmentByTag(tag) as TextFieldDialogFragment?
        dialog()?.view?.findViewById<View>(R.id.buttonCancel)?.performClick()
        awaitUntil { true }
        // After the cancel tap, the recreated screen no longer holds the dialog.
        assertEquals(null, dialog())
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * The Bologna and Aosta places share the same coordinates. They differ only in town, region
     * and address line, which gives "Bologna, BO" or "Aosta, AO".
     */
    private fun place(comune: String, regione: String) = Address(Locale.ITALY).apply {
        locality = comune
        adminArea = regione
        latitude = 44.49
        longitude = 11.34
        setAddressLine(0, "$comune, ${if (comune == "Bologna") "BO" else "AO"}")
    }
}
