/*
 * Robolectric tests drive MainActivity's search tab as a user would: genre tabs, typology chips,
 * the price picker, keyword, address and position fields, the ordering choice, recent searches and
 * the live result count. TestGeocoder answers geocoding from shared companion fields that a test
 * fills in before the screen asks. The top-level helpers start screens through Robolectric and
 * record each controller, so that closeStarted, run after each test, destroys them. Every test
 * first runs fresh(), which resets the user, the search parameters and the stored history. It then
 * opens the screen with home(), which answers the location permission request and waits for the
 * search fragment to resume. Counts and results arrive later, so assertions on them poll through
 * awaitUntil.
 */
package com.elmebex.astegiudiziarie.ui.home

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.search.SearchSingletons
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.preload
import com.elmebex.astegiudiziarie.comms.helper.PriceHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.Order
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.ui.zoom.AddressSearchActivity
import com.elmebex.astegiudiziarie.ui.zoom.OrderingChoiceActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jem.rubberpicker.RubberRangePicker
import constants.PreferenceKeys
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController
import org.junit.After
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.util.Locale

/** The device's geocoding backend: answers the names and positions a test gives it. */
@Implements(Geocoder::class)
class TestGeocoder {
    /**
     * These fields live in the companion, so every Geocoder the app creates reads and writes the
     * same values, whatever instance it asks through.
     */
    companion object {
        /**
         * Maps a looked-up name to the addresses returned for it. A name missing from the map
         * gives an empty list, which the address screen shows as no_elements_to_show ("Nowhere" in
         * addressIsSearchedPickedAppliedAndCleared).
         */
        val places = mutableMapOf<String, List<Address>>()
        /**
         * The one address a reverse lookup returns. While it is null, listOfNotNull turns the
         * answer into an empty list.
         */
        var here: Address? = null
        /**
         * Set on every forward lookup, so a test can check that the name was looked up off the
         * main looper's thread.
         */
        var lookupThread: Thread? = null

        /**
         * Static shadow of Geocoder.isPresent; returning true lets the app treat a geocoder as
         * available on the test device.
         */
        @JvmStatic @Implementation
        fun isPresent() = true

        fun address(line: String, locality: String, street: String?, lat: Double, lon: Double) = Address(Locale.ITALY).apply {
            setAddressLine(0, line)
            this.locality = locality
            thoroughfare = street
            latitude = lat
            longitude = lon
        }
    }

    /**
     * Ignores max and returns the test's list unchanged, however long it is.
     */
    @Implementation
    protected fun getFromLocationName(name: String, max: Int): List<Address> {
        lookupThread = Thread.currentThread()
        return places[name] ?: emptyList()
    }

    /**
     * Ignores the coordinates and max: any position resolves to here.
     */
    @Implementation
    protected fun getFromLocation(lat: Double, lon: Double, max: Int): List<Address> = listOfNotNull(here)
}

/** Screens a test started; each is closed after the test, as the user leaves it. */
private val started = mutableListOf<ActivityController<*>>()

/**
 * The controller is recorded before setup() runs, so even a screen whose setup throws is still
 * handed to closeStarted.
 */
fun <T : Activity> start(screen: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(screen, intent).also { started += it }.setup().get()

/**
 * Closes in reverse start order, so a picker opened from home is destroyed before home.
 * runCatching keeps one failing teardown from skipping the rest, and the list is always cleared
 * for the next test.
 */
fun closeStarted() {
    started.asReversed().forEach { runCatching { it.pause().stop().destroy() } }
    started.clear()
}

/** The user leaves a screen: it is closed while the test goes on. */
fun close(activity: Activity) {
    // first throws if the activity was not started through start. Removing the controller before
    // destroying it keeps closeStarted from destroying it a second time.
    started.first { it.get() === activity }.also { started -= it }.pause().stop().destroy()
}

/** Answers the location permission request as the user does in the system dialog. */
fun answerLocationRequest(activity: Activity, grant: Boolean) {
    // The app-wide grant or denial is set first, so later checkSelfPermission calls agree with the
    // result delivered below.
    val permission = Manifest.permission.ACCESS_FINE_LOCATION
    val app = shadowOf(RuntimeEnvironment.getApplication())
    if (grant) app.grantPermissions(permission) else app.denyPermissions(permission)
    val shadow = shadowOf(activity)
    var request: Intent? = null
    // Drains every start-for-result the activity has queued and keeps the last permission request,
    // so later calls see only newer starts. The !! below fails if the screen never asked.
    while (true) {
        val started = shadow.nextStartedActivityForResult ?: break
        if (started.intent.action == "android.content.pm.action.REQUEST_PERMISSIONS") request = started.intent
    }
    // The extras use the names and codes the AndroidX permission contract reads: 0 is
    // PERMISSION_GRANTED and -1 is PERMISSION_DENIED.
    shadow.receiveResult(
        request!!, Activity.RESULT_OK, Intent()
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", arrayOf(permission))
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(if (grant) 0 else -1))
    )
}

/** The row of a list that shows the text, after the list has drawn; the list is scrolled to it. */
fun RecyclerView.row(text: String): View {
    // Measures and lays out the list at its current size, so children exist for the positions it
    // now shows, then returns the first child whose texts contain the text.
    fun visible(): View? {
        measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
        layout(left, top, right, bottom)
        return (0 until childCount).map { getChildAt(it) }.firstOrNull { text in Screens.texts(it) }
    }
    var found: View? = null
    try {
        awaitUntil {
            // Tries without scrolling first, then scrolls to each adapter position in turn and
            // lays out again, stopping at the first match. Running inside awaitUntil also covers
            // rows whose data arrives late.
            found = visible() ?: (0 until (adapter?.itemCount ?: 0)).firstNotNullOfOrNull { scrollToPosition(it); visible() }
            found != null
        }
    } catch (e: IllegalStateException) { throw AssertionError("no row \"$text\" in ${Screens.texts(this)}") }
    return found!!
}

fun Activity.text(id: Int): String = findViewById<TextView>(id).text.toString()

/** The texts of the snackbars on the screen, the latest last. */
fun Activity.snackbars(): List<String> {
    // Walks the decor view depth-first and collects the text of every view with the snackbar_text
    // id, in view-tree order.
    fun find(v: View): List<String> = when {
        v.id == com.google.android.material.R.id.snackbar_text -> listOf((v as TextView).text.toString())
        v is android.view.ViewGroup -> (0 until v.childCount).flatMap { find(v.getChildAt(it)) }
        else -> emptyList()
    }
    return find(window.decorView)
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestGeocoder::class])
class HomeJobsTest {

    @Before
    fun fresh() {
        // The singletons and the history preference outlive a test. commit() writes synchronously,
        // so the next screen cannot read the previous test's history.
        preload()
        UserHelper.user = null
        SearchSingletons.searchParameters = SearchParameters()
        SearchSingletons.searchHistory.value = arrayListOf()
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .remove(PreferenceKeys.searchHistoryKey()).commit()
    }

    @After
    fun leave() = closeStarted()

    /**
     * Set by home(); screen(), showResultsText, tab and keyword all read it, so a test must call
     * home() before them.
     */
    private lateinit var activity: MainActivity

    /** MainActivity as the launcher opens it, the location question answered. */
    private fun home(grantLocation: Boolean = false): MainActivity {
        activity = start(MainActivity::class.java)
        // The screen asks for the location permission as it starts, and the fragment is awaited
        // only after that request has been answered.
        answerLocationRequest(activity, grantLocation)
        awaitUntil { screen().isResumed }
        return activity
    }

    /**
     * The fragment of the current destination inside the nav host. The !! fails while no nav host
     * or primary fragment exists.
     */
    private fun screen(): Fragment =
        activity.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager.primaryNavigationFragment!!

    private fun showResultsText() = activity.text(R.id.button_show_results)

    /** Waits for the live count to show the label, as the debounce and the server's answer take time. */
    private fun assertCount(label: String) {
        // Polls until the label matches and the progress bar is gone. On timeout the plain
        // assertEquals shows expected against actual text instead of a bare timeout.
        try { awaitUntil(5) { showResultsText() == label && activity.findViewById<View>(R.id.progressBar).visibility == View.GONE } }
        catch (e: IllegalStateException) { assertEquals(label, showResultsText()) }
    }

    private fun tab(position: Int) {
        activity.findViewById<TabLayout>(R.id.typology_selector).getTabAt(position)!!.select()
        // Always-true condition: called only for the processing awaitUntil does before it checks,
        // so the tab's queued work runs before the caller asserts.
        awaitUntil { true }
    }

    /** Types a keyword and presses the keyboard's search key; the count follows after the debounce. */
    private fun keyword(text: String) {
        val field = activity.findViewById<TextInputEditText>(R.id.description)
        field.setText(text)
        // Sends the search action as the keyboard would, which reaches the field's editor-action
        // listener rather than only changing its text.
        field.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_SEARCH)
    }

    @Test
    fun bottomNavigationSwitchesTabsAndTheToolbarFollows() {
        home()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        val bar = activity.findViewById<BottomNavigationView>(R.id.bottom_nav_view)
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        // Search is the start destination and hides the toolbar; each other tab shows it. Settings
        // has no title to check.
        assertEquals(R.id.navigation_search, nav.currentDestination?.id)
        assertEquals(View.GONE, toolbar.visibility)

        val tabs = listOf(
            R.id.navigation_saved_searches to R.string.saved_searches,
            R.id.navigation_followed_auctions to R.string.favorites,
            R.id.navigation_settings to null
        )
        for ((id, title) in tabs) {
            bar.selectedItemId = id
            awaitUntil { nav.currentDestination?.id == id && screen().isResumed }
            assertEquals(View.VISIBLE, toolbar.visibility)
            title?.let { assertEquals(activity.getString(it), toolbar.title) }
        }
        bar.selectedItemId = R.id.navigation_search
        awaitUntil { nav.currentDestination?.id == R.id.navigation_search && screen().isResumed }
        assertEquals(View.GONE, toolbar.visibility)
    }

    /** The field has room on the phone's screen, where a user sees and taps it. */
    private fun assertOnScreen(id: Int) =
        assertTrue(activity.resources.getResourceEntryName(id), activity.findViewById<View>(id).getGlobalVisibleRect(android.graphics.Rect()))

    @Test
    fun genreTabResetsTheSearchAndShowsItsFields() {
        home()
        // A typology chip takes its content's height; the fields below it keep theirs.
        val chipRow = activity.findViewById<View>(R.id.recyclerView_typology)
        // 100 dp in pixels: at density 2.0 the chip row must be under 200 px tall.
        assertTrue(chipRow.height < 100 * activity.resources.displayMetrics.density)
        listOf(R.id.typology_selector, R.id.address, R.id.seekbar_price_range, R.id.button_ordering,
            R.id.button_filtri_avanzati, R.id.button_show_results).forEach { assertOnScreen(it) }
        // Set before switching genre, to show that the switch clears both.
        SearchSingletons.searchParameters.descrizione = "villa"
        SearchSingletons.searchParameters.idTipologie = longArrayOf(1)
        // Tab 1 selects MOBILI with tipoRicerca 2, hides the address and shows the description
        // field with the MOBILI hint.
        tab(1)
        val p = SearchSingletons.searchParameters
        assertEquals("MOBILI", p.genere)
        assertEquals(2, p.tipoRicerca)
        assertNull(p.descrizione)
        assertEquals(0, p.idTipologie.size)
        assertEquals(View.GONE, activity.findViewById<View>(R.id.address_layout).visibility)
        val description = activity.findViewById<TextInputLayout>(R.id.til_description)
        assertEquals(View.VISIBLE, description.visibility)
        assertEquals(activity.getString(R.string.hint_mobili), description.hint)
        assertOnScreen(R.id.description)
        // Only checks that a "Nautica" chip exists for this genre.
        activity.findViewById<RecyclerView>(R.id.recyclerView_typology).row("Nautica")

        tab(0)
        assertEquals("IMMOBILI", SearchSingletons.searchParameters.genere)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.address_layout).visibility)
        assertEquals(View.GONE, description.visibility)
    }

    @Test
    fun typologyChipPicksOneAndAllClearsAndCategoriesClear() {
        home()
        val chips = activity.findViewById<RecyclerView>(R.id.recyclerView_typology)
        // A category set beforehand must be cleared when a typology is picked.
        SearchSingletons.searchParameters.idCategorie = longArrayOf(4)
        chips.row("Immobile commerciale").performClick()
        assertTrue(SearchSingletons.searchParameters.idTipologie.contentEquals(longArrayOf(2)))
        assertEquals(0, SearchSingletons.searchParameters.idCategorie.size)
        // The server's answer for that typology alone is 6 results.
        assertCount(activity.getString(R.string.show_n_results).format(6))
        // Tapping the selected chip again deselects it; with no parameter left the prompt shows
        // and the button is disabled.
        chips.row("Immobile commerciale").performClick() // tapped again: no filter left
        assertEquals(0, SearchSingletons.searchParameters.idTipologie.size)
        assertEquals(activity.getString(R.string.insert_at_least_a_parameter), showResultsText())
        assertFalse(activity.findViewById<View>(R.id.button_show_results).isEnabled)

        chips.row("Impianto sportivo").performClick()
        assertTrue(SearchSingletons.searchParameters.idTipologie.contentEquals(longArrayOf(4)))
        // The all-typologies chip empties the selection instead of adding an id.
        chips.row(activity.getString(R.string.all_typologies)).performClick()
        assertEquals(0, SearchSingletons.searchParameters.idTipologie.size)
    }

    /** Drags a thumb of the price picker from one step to another, as a finger does. */
    private fun drag(picker: RubberRangePicker, from: Int, to: Int) {
        val density = picker.resources.displayMetrics.density
        // Positions are computed between two points inset 15 dp from each padded edge. With width
        // 1000, no padding and density 2: left 30, right 970, max 10, so step 7 is at 30 + 7 × 94
        // = 688.
        val left = picker.paddingLeft + 15f * density
        val right = picker.width - picker.paddingRight - 15f * density
        fun x(step: Int) = left + step * (right - left) / picker.max
        val y = picker.height / 2f
        val t = SystemClock.uptimeMillis()
        // Down, a move to the midpoint and up, 50 ms apart, so the picker sees a drag rather than
        // a tap.
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x(from), y, 0))
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (x(from) + x(to)) / 2, y, 0))
        picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x(to), y, 0))
    }

    @Test
    fun priceSliderSetsTheRangeAndItsLabels() {
        home()
        val picker = activity.findViewById<RubberRangePicker>(R.id.seekbar_price_range)
        // The picker gets its steps only after layout and after the price steps arrive, so max
        // becomes 10 late.
        awaitUntil { picker.width > 0 && picker.max == 10 }
        // The currency format puts a no-break space before €; it is replaced so the literal
        // matches.
        assertEquals("0 €", activity.text(R.id.start_price_tv).replace('\u00a0', ' '))
        assertEquals(">1.000.000 €", activity.text(R.id.end_price_tv).replace('\u00a0', ' '))

        // In this data, the end thumb at step 8 reads 300.000 € and the start thumb at step 7
        // reads 200.000 €. prezzoDa and prezzoA take the same numbers as floats.
        drag(picker, 10, 8)
        drag(picker, 0, 7)
        assertEquals("200.000 €", activity.text(R.id.start_price_tv).replace('\u00a0', ' '))
        assertEquals("300.000 €", activity.text(R.id.end_price_tv).replace('\u00a0', ' '))
        assertEquals(200000f, SearchSingletons.searchParameters.prezzoDa)
        assertEquals(300000f, SearchSingletons.searchParameters.prezzoA)
        assertCount(activity.getString(R.string.show_n_results).format(3))
    }

    @Test
    fun keywordSetsTheDescriptionAndCounts() {
        home()
        // The description field shows only for genre tab 1; tab 0 hides it.
        tab(1)
        keyword("Roma")
        assertEquals("Roma", SearchSingletons.searchParameters.descrizione)
        assertCount(activity.getString(R.string.show_n_results).format(4))
        // The layout's end icon clears the field, which also sets descrizione back to null.
        activity.findViewById<View>(R.id.til_description).findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        assertNull(SearchSingletons.searchParameters.descrizione)
        assertEquals(activity.getString(R.string.insert_at_least_a_parameter), showResultsText())
        assertFalse(activity.findViewById<View>(R.id.button_show_results).isEnabled)
    }

    @Test
    fun liveCountShowsNoneAndOne() {
        home()
        tab(1)
        // "zzz" matches nothing, giving no_results with the button disabled. "Milano" matches one
        // lot, giving the singular label with the button enabled.
        keyword("zzz")
        assertCount(activity.getString(R.string.no_results))
        assertFalse(activity.findViewById<View>(R.id.button_show_results).isEnabled)
        keyword("Milano")
        assertCount(activity.getString(R.string.show_one_result))
        assertTrue(activity.findViewById<View>(R.id.button_show_results).isEnabled)
    }

    @Test
    fun aCountWithNoTypologyKeepsTheSearchsCategories() {
        // Runs the count directly, with no screen: a search with categories but no typology must
        // keep idCategorie after counting.
        SearchSingletons.searchParameters = SearchParameters(genere = "MOBILI", idCategorie = longArrayOf(40))
        var count: Int? = null
        SearchSingletons.countCurrent { n, _ -> count = n }
        awaitUntil { count != null }
        assertArrayEquals(longArrayOf(40), SearchSingletons.searchParameters.idCategorie)
    }

    @Test
    fun leavingTheSearchBeforeItsPriceStepsArriveIsHarmless() {
        PriceHelper.sliderValues = null
        // Holding the server's monitor delays its answer until the screen has been destroyed. The
        // test then waits for the price steps to land anyway, and preload() restores shared state
        // afterwards.
        synchronized(TestOIApplication.server) { close(start(MainActivity::class.java)) } // the server answers after
        awaitUntil { PriceHelper.sliderValues != null }
        preload()
    }

    @Test
    fun addressIsSearchedPickedAppliedAndCleared() {
        TestGeocoder.places["Milano"] = listOf(TestGeocoder.address("Milano, MI, Italia", "Milano", null, 45.4642, 9.19))
        home()
        activity.findViewById<View>(R.id.address).performClick()
        // The address field opens AddressSearchActivity for a result. The same intent starts it
        // below and later carries its result back.
        val request = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(AddressSearchActivity::class.java.name, request.component?.className)

        val search = start(AddressSearchActivity::class.java, request)
        val list = search.findViewById<RecyclerView>(R.id.recycler_view)
        val query = search.findViewById<SearchView>(R.id.search_view)
        query.setQuery("Milano", false)
        list.row("Milano, MI, Italia")
        assertNotSame("the name is looked up off the screen's thread", Looper.getMainLooper().thread, TestGeocoder.lookupThread)
        query.setQuery("Nowhere", false)
        // Advancing the main looper 700 ms after typing "Nowhere" still shows Milano's row,
        // because the lookup waits for typing to stop.
        ShadowLooper.idleMainLooper(700, java.util.concurrent.TimeUnit.MILLISECONDS)
        assertTrue("the search waits for typing to stop", "Milano, MI, Italia" in Screens.texts(list))
        list.row(search.getString(R.string.no_elements_to_show))
        // Two quick queries: only the last one's results are tapped, after the debounce.
        query.setQuery("Milan", false)
        query.setQuery("Milano", false)
        list.row("Milano, MI, Italia").performClick()
        assertTrue(search.isFinishing)

        // Hands the picker's result to home, as the system does when the picker finishes.
        shadowOf(activity).receiveResult(request, shadowOf(search).resultCode, shadowOf(search).resultIntent)
        assertEquals("Milano, MI, Italia", activity.text(R.id.address))
        val p = SearchSingletons.searchParameters
        assertEquals("Milano", p.comune)
        assertEquals("Milano, MI, Italia", p.indirizzoPerDisplay)

        val clear = activity.findViewById<AppCompatImageButton>(R.id.button_address_clear)
        assertEquals(View.VISIBLE, clear.visibility)
        // Clearing drops comune and the display address, empties the field and brings back the
        // prompt, since no parameter is left.
        clear.performClick()
        assertNull(SearchSingletons.searchParameters.comune)
        assertNull(SearchSingletons.searchParameters.indirizzoPerDisplay)
        assertEquals("", activity.text(R.id.address))
        assertEquals(activity.getString(R.string.insert_at_least_a_parameter), showResultsText())
    }

    @Test
    fun myPositionBecomesTheAddressAndGpsOffOrNoPermissionTellTheUser() {
        val locations = RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // GPS is off before the first screen starts. With permission denied, the button starts
        // disabled and a snackbar says why.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        home(grantLocation = false)
        val button = activity.findViewById<AppCompatImageButton>(R.id.button_position_on_me)
        assertFalse(button.isEnabled)
        assertEquals("Location permissions not granted", activity.snackbars().last())

        // The finished screen stays in the started list, so closeStarted still destroys it after
        // the test.
        activity.finish()
        home(grantLocation = true)
        activity.findViewById<View>(R.id.button_position_on_me).performClick()
        awaitUntil { activity.snackbars().lastOrNull() == activity.getString(R.string.gps_disabled) }

        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = 41.9028; longitude = 12.4964; time = System.currentTimeMillis() }
        // The fix is set on every provider, so whichever provider the app reads, it gets a
        // position.
        locations.allProviders.forEach { shadowOf(locations).setLastKnownLocation(it, fix) }
        TestGeocoder.here = TestGeocoder.address("Via del Corso 1, Roma", "Roma", "Via del Corso", 41.9028, 12.4964)
        activity.findViewById<View>(R.id.button_position_on_me).performClick()
        // The field shows the gps_position label, not the reverse-geocoded line.
        awaitUntil { activity.text(R.id.address) == activity.getString(R.string.gps_position) }
        assertEquals(activity.getString(R.string.gps_position), SearchSingletons.searchParameters.indirizzoPerDisplay)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.button_address_clear).visibility)
    }

    @Test
    fun orderingListsMarksAndReturnsTheChoice() {
        home()
        SearchSingletons.searchParameters.idTipologie = longArrayOf(1)
        activity.findViewById<View>(R.id.button_ordering).performClick()
        val request = shadowOf(activity).nextStartedActivityForResult
        assertEquals(OrderingChoiceActivity::class.java.name, request.intent.component?.className)

        val choice = start(OrderingChoiceActivity::class.java, request.intent)
        val list = choice.findViewById<RecyclerView>(R.id.recycler_view)
        // Waits for every Order value's row to be present.
        Order.orderingValues.forEach { list.row(it.message) }
        val current = list.row(Order.PUBBLICAZIONE_PIU_RECENTE.message)
        // The current ordering (PUBBLICAZIONE_PIU_RECENTE here) shows the check; the others hide
        // it.
        assertEquals(View.VISIBLE, current.findViewById<View>(R.id.check).visibility)
        assertEquals(View.GONE, list.row(Order.PREZZO_CRESCENTE.message).findViewById<View>(R.id.check).visibility)
        list.row(Order.PREZZO_CRESCENTE.message).performClick()
        assertTrue(choice.isFinishing)

        // Returns the picker's result to home; orderBy takes the choice's id, and the button shows
        // its message.
        shadowOf(activity).receiveResult(request.intent, shadowOf(choice).resultCode, shadowOf(choice).resultIntent)
        assertEquals(Order.PREZZO_CRESCENTE.id, SearchSingletons.searchParameters.orderBy)
        assertEquals(Order.PREZZO_CRESCENTE.message, activity.text(R.id.button_ordering))
    }

    @Test
    fun aRecentSearchRowReusedFromOneWithoutPlaceShowsItsDescription() {
        home()
        // The first entry has neither place nor description; the second has a description only.
        SearchSingletons.searchHistory.value = arrayListOf(SearchParameters(genere = "MOBILI"),
            SearchParameters(genere = "MOBILI", descrizione = "Tornio"))
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView_recent_searches)
        awaitUntil { list.adapter?.itemCount == 2 }
        // The row of the first search, bound again to the second as a scrolled list does.
        val adapter = list.adapter!!
        // One holder bound to row 0 and then to row 1: the hidden place text from row 0 must not
        // stay hidden.
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(0))
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        val place = holder.itemView.findViewById<TextView>(R.id.place_or_description)
        assertEquals(View.VISIBLE, place.visibility)
        assertEquals("Tornio", place.text.toString())
    }

    @Test
    fun showResultsOpensTheResultsWithTheServersAnswerAndRecentSearchesRestore() {
        home()
        tab(1)
        keyword("Tornio")
        assertCount(activity.getString(R.string.show_n_results).format(3))
        activity.findViewById<AppCompatButton>(R.id.button_show_results).performClick()
        val nav = activity.findNavController(R.id.nav_host_fragment)
        awaitUntil { nav.currentDestination?.id == R.id.searchResultsFragment }
        // Three results, all from the server's Tornio data, and the search just shown is first in
        // the history.
        val results = SearchSingletons.searchResults.value!!
        assertEquals(3, results.size)
        assertTrue(results.all { it.miniPreview?.descrizione == "Tornio a controllo numerico" })
        assertEquals("Tornio", SearchSingletons.searchHistory.value!!.first().descrizione)

        nav.popBackStack()
        awaitUntil { screen() is SearchFiltersFragment && screen().isResumed }
        // Tab 2 switches the genre to IMMATERIALI, so restoring the recent search visibly switches
        // it back to MOBILI.
        tab(2)
        assertEquals("IMMATERIALI", SearchSingletons.searchParameters.genere)
        activity.findViewById<RecyclerView>(R.id.recyclerView_recent_searches).row("Tornio").performClick()
        awaitUntil { SearchSingletons.searchParameters.genere == "MOBILI" }
        assertEquals("Tornio", SearchSingletons.searchParameters.descrizione)
        assertEquals("Tornio", activity.text(R.id.description))
        assertCount(activity.getString(R.string.show_n_results).format(3))

        // The restored search is a copy: another keyword leaves the stored entry as it was.
        keyword("Motociclo")
        assertEquals("Motociclo", SearchSingletons.searchParameters.descrizione)
        assertEquals(listOf("Tornio"), SearchSingletons.searchHistory.value!!.map { it.descrizione })
        // The same search shown again is stored once.
        keyword("Tornio")
        assertCount(activity.getString(R.string.show_n_results).format(3))
        activity.findViewById<AppCompatButton>(R.id.button_show_results).performClick()
        awaitUntil { nav.currentDestination?.id == R.id.searchResultsFragment }
        assertEquals(listOf("Tornio"), SearchSingletons.searchHistory.value!!.map { it.descrizione })
    }
}
