/*
 * Robolectric tests of the onboarding flow in OnBoardingHostActivity. The user picks a genre tile,
 * then a typology row, then a price range, then an address or a keyword, and reaches a final step
 * that leads to login or straight to MainActivity. Each test reads the navigation controller's
 * current destination to know the step, and checks the shared SearchSingletons.searchParameters
 * that the steps write into. The @Before method runs the preload, puts in a new empty
 * SearchParameters and clears the user, so no test sees another's choices. TestGeocoder, installed
 * as a shadow, supplies the addresses for the address step.
 */
package com.elmebex.astegiudiziarie.ui.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import app.search.SearchSingletons
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.preload
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.server
import com.elmebex.astegiudiziarie.comms.helper.PriceHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import com.elmebex.astegiudiziarie.ui.user.UserHostActivity
import com.elmebex.astegiudiziarie.ui.zoom.AddressSearchActivity
import com.jem.rubberpicker.RubberRangePicker
import common.Constants
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers
import com.elmebex.astegiudiziarie.ui.home.TestGeocoder
import com.elmebex.astegiudiziarie.ui.home.snackbars

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TestGeocoder::class])
class OnboardingJobsTest {

    private val app = RuntimeEnvironment.getApplication()
    private val search get() = SearchSingletons.searchParameters

    @Before
    fun freshSearch() {
        preload()
        SearchSingletons.searchParameters = SearchParameters()
        UserHelper.user = null
    }

    private fun host() = Robolectric.buildActivity(OnBoardingHostActivity::class.java).setup().get()

    /**
     * The id of the current navigation destination identifies the onboarding step.
     */
    private fun OnBoardingHostActivity.step() = findNavController(R.id.nav_host_fragment).currentDestination!!.id

    private fun OnBoardingHostActivity.click(id: Int) {
        findViewById<View>(id).performClick()
        awaitUntil { true }
    }

    private fun OnBoardingHostActivity.clickRow(label: String) {
        val list = findViewById<RecyclerView>(R.id.recycler_view)
        // The label is awaited before searching. Only attached children are searched, so the row
        // has to be laid out on screen to be found.
        awaitUntil { rows(list).contains(label) }
        (0 until list.childCount).map { list.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.label).text == label }.performClick()
        awaitUntil { true }
    }

    private fun rows(list: RecyclerView) = Screens.texts(list)

    /** Genre, then typology, then the price step's defaults: the address step. */
    private fun toAddressStep(genre: Int, typology: String) = host().apply {
        click(genre)
        clickRow(typology)
        click(R.id.button_apply)
    }

    @Test
    fun theFourTilesSetTheGenreAndListItsTypologies() {
        val host = host()
        val tiles = listOf(
            Triple(R.id.button_immobili, TipologiaBene.GENDER.IMMOBILI, TipologiaBeneHelper.immobili),
            Triple(R.id.button_mobili, TipologiaBene.GENDER.MOBILI, TipologiaBeneHelper.mobili),
            Triple(R.id.button_immateriali, TipologiaBene.GENDER.IMMATERIALI, TipologiaBeneHelper.immateriali),
            Triple(R.id.button_aziende, TipologiaBene.GENDER.AZIENDE, TipologiaBeneHelper.aziende))
        for ((tile, genre, typologies) in tiles) {
            host.click(tile)
            assertEquals(genre.name, search.genere)
            // tipoRicerca is the genre's ordinal plus one, so a genre with ordinal 0 gives 1.
            assertEquals(genre.ordinal + 1, search.tipoRicerca)
            assertEquals(R.id.onBoardingCategoryChoiceFragment, host.step())
            val list = host.findViewById<RecyclerView>(R.id.recycler_view)
            assertTrue(typologies.isNotEmpty())
            // One row for each typology of the genre, in the helper's order.
            assertEquals(typologies.size, list.adapter!!.itemCount)
            assertEquals(typologies[0].descrizione, rows(list).first())
            // Going back to the tile screen lets the next tile be clicked on the same host.
            host.findNavController(R.id.nav_host_fragment).navigateUp()
            awaitUntil { true }
        }
    }

    @Test
    fun aTypologyIsSetAndOpensThePriceStep() {
        val host = host()
        host.click(R.id.button_mobili)
        // A price set in advance shows that picking a typology clears it.
        search.prezzoDa = 5f
        host.clickRow("Nautica")
        // Nautica is the typology with id 7 in the preloaded list.
        assertArrayEquals(longArrayOf(7), search.idTipologie)
        assertNull(search.prezzoDa)
        assertEquals(R.id.onBoardingPriceSelectionFragment, host.step())
    }

    @Test
    fun aPriceRangeIsStoredAndOpensTheAddressStep() {
        val host = host()
        host.click(R.id.button_mobili)
        host.clickRow("Nautica")
        // An address set in advance shows that applying a price clears it.
        search.indirizzo = "Via Vecchia 1"
        // Steps for MOBILI: 0, 500, 1000, 2500, 5000, 10000, 25000, 50000, 100000.
        host.findViewById<RubberRangePicker>(R.id.seekbar_price_range).apply {
            // These are picker positions, not prices: positions 2 and 5 in the MOBILI steps are
            // 1000 and 10000.
            currentStartValue = 2
            currentEndValue = 5
        }
        // The shown price may contain non-breaking spaces, so they are turned into plain spaces
        // before comparing.
        assertEquals("1.000 €", host.findViewById<TextView>(R.id.start_price_tv).text.toString().replace('\u00a0', ' '))
        assertEquals("10.000 €", host.findViewById<TextView>(R.id.end_price_tv).text.toString().replace('\u00a0', ' '))
        host.click(R.id.button_apply)
        assertEquals(1000f, search.prezzoDa)
        assertEquals(10000f, search.prezzoA)
        assertNull(search.indirizzo)
        assertEquals(R.id.onBoardingAddressInputFragment, host.step())
    }

    @Test
    fun leavingThePriceStepBeforeItsStepsArriveIsHarmless() {
        val host = host()
        host.click(R.id.button_mobili)
        host.clickRow("Nautica")
        // Back to the app on the price step, whose start asks for the price steps, the user leaves it before the server answers.
        PriceHelper.sliderValues = null
        // The host's own controller is read from its shadow by reflection, so that its lifecycle
        // can be driven again.
        val screen = ReflectionHelpers.getField<ActivityController<*>>(shadowOf(host), "controller")
        screen.pause().stop().restart()
        // Holding the server's monitor across start and navigateUp means the price step is left
        // before the request made by its start is answered.
        synchronized(server) {
            screen.start()
            host.findNavController(R.id.nav_host_fragment).navigateUp()
        }
        screen.resume()
        // The answer comes in after the step has gone, and the host must still be on the category
        // step afterwards.
        awaitUntil { PriceHelper.sliderValues != null }
        awaitUntil { true }
        assertEquals(R.id.onBoardingCategoryChoiceFragment, host.step())
    }

    @Test
    fun realEstateAddressComesFromTheAddressSearch() {
        // Real estate leads to an address field that opens the address search for a result.
        val host = toAddressStep(R.id.button_immobili, "Immobile residenziale")
        host.click(R.id.address_tv)
        val forResult = shadowOf(host).nextStartedActivityForResult
        assertEquals(AddressSearchActivity::class.java.name, forResult.intent.component!!.className)

        // TestGeocoder.places maps the query Milano to a single address.
        TestGeocoder.places["Milano"] = listOf(TestGeocoder.address("Milano, MI, Italia", "Milano", null, 45.46, 9.19))
        val picker = Robolectric.buildActivity(AddressSearchActivity::class.java, forResult.intent).setup().get()
        picker.findViewById<SearchView>(R.id.search_view).setQuery("Milano", false)
        val list = picker.findViewById<RecyclerView>(R.id.recycler_view)
        awaitUntil { rows(list).contains("Milano, MI, Italia") }
        // Clicking the first row finishes the picker with a result.
        list.getChildAt(0).performClick()
        assertTrue(picker.isFinishing)
        val result = shadowOf(picker)
        // Robolectric does not deliver the picker's result on its own, so it is handed to the host
        // by hand, together with the intent of the request.
        shadowOf(host).receiveResult(forResult.intent, result.resultCode, result.resultIntent)
        awaitUntil { true }

        assertEquals("Milano, MI, Italia", host.findViewById<EditText>(R.id.address_tv).text.toString())
        assertEquals("Milano, MI, Italia", search.indirizzoPerDisplay)
        assertEquals("Milano", search.comune)
    }

    @Test
    fun realEstateAddressComesFromTheCurrentPosition() {
        val host = toAddressStep(R.id.button_immobili, "Immobile residenziale")
        // A granted fine-location permission and a last known GPS position give the address step a
        // position to look up.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val locations = shadowOf(app.getSystemService(Context.LOCATION_SERVICE) as LocationManager)
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 45.46
            longitude = 9.19
        })
        TestGeocoder.here = null // no address known there yet: the user is told and can try again
        host.click(R.id.button_use_gps)
        // The failed lookup shows the service-not-available text in a snackbar, and the GPS button
        // stays clickable and fully opaque so the user can try again.
        awaitUntil { host.getString(R.string.service_not_available_try_later) in host.snackbars() }
        host.findViewById<View>(R.id.button_use_gps).let { assertTrue(it.isClickable && it.alpha == 1f) }
        TestGeocoder.here = TestGeocoder.address("Via Dante 1, Milano", "Milano", "Via Dante", 45.46, 9.19)

        host.click(R.id.button_use_gps)
        awaitUntil { host.findViewById<EditText>(R.id.address_tv).text.toString() == "Via Dante 1, Milano" }
        assertEquals("Via Dante 1, Milano", search.indirizzoPerEtichettaSalvataggio)
        // A position sets the label address but leaves comune null, unlike the address search.
        assertNull(search.comune)
        // The slip: the progress overlay is hidden once the position is known.
        assertEquals(View.GONE, host.findViewById<View>(R.id.layout_progress).visibility)
    }

    @Test
    fun otherGenresTakeAKeywordThenTheFinalStep() {
        val host = toAddressStep(R.id.button_mobili, "Nautica")
        host.findViewById<EditText>(R.id.description).apply {
            // The padding around the keyword is trimmed before it is stored.
            setText("  barca a vela ")
            // The keyboard's search action submits the keyword and moves on to the final step.
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        awaitUntil { true }
        assertEquals("barca a vela", search.descrizione)
        assertEquals(R.id.onBoardingFinalExplanationsAndLoginFragment, host.step())
    }

    /**
     * Walks to the final step with the MOBILI genre, Nautica and the keyword barca, then waits
     * until navigation has landed there.
     */
    private fun finalStep() = toAddressStep(R.id.button_mobili, "Nautica").apply {
        findViewById<EditText>(R.id.description).apply {
            setText("barca")
            onEditorAction(EditorInfo.IME_ACTION_SEARCH)
        }
        awaitUntil { step() == R.id.onBoardingFinalExplanationsAndLoginFragment }
    }

    /**
     * The flag that the launcher reads to skip onboarding; false when nothing is stored.
     */
    private fun visited() = PreferenceManager.getDefaultSharedPreferences(app).getBoolean("onboardingVisited", false)

    @Test
    fun finalStepLoginGoesOnToMainAndNotNowOpensMain() {
        var host = finalStep()
        // On the final step, apply opens login with the onboarding flag in its extras, marks
        // onboarding as visited and finishes the host.
        host.click(R.id.button_apply)
        val login = shadowOf(host).nextStartedActivity
        assertEquals(UserHostActivity::class.java.name, login.component!!.className)
        assertTrue(login.getBooleanExtra(Constants.KEY_ONBOARDING_LOGIN, false))
        assertTrue(visited() && host.isFinishing)

        val user = Robolectric.buildActivity(UserHostActivity::class.java, login).setup().get()
        user.findViewById<EditText>(R.id.username).setText("mario.rossi")
        user.findViewById<EditText>(R.id.password).setText("Password1!")
        // A login started from onboarding goes on to MainActivity and stores the user in
        // UserHelper.
        user.findViewById<View>(R.id.button_login).performClick()
        var next: Intent? = null
        awaitUntil { shadowOf(user).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        assertEquals("mario.rossi", UserHelper.user!!.username)

        // Clearing the preferences resets the visited flag, so the not-now path must set it again
        // for the final check to pass.
        PreferenceManager.getDefaultSharedPreferences(app).edit().clear().commit()
        host = finalStep()
        host.click(R.id.button_not_now)
        assertEquals(MainActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        assertTrue(visited() && host.isFinishing)
    }

    @Test
    fun skipFromTheMenuStartsAFreshSearchInMain() {
        val host = host()
        host.click(R.id.button_mobili)
        host.clickRow("Nautica")
        // The toolbar's skip action is run straight through its menu.
        host.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_skip, 0)
        awaitUntil { true }
        // Skipping throws away the choices made so far: the search equals a newly built
        // SearchParameters.
        assertEquals(SearchParameters(), search)
        assertEquals(MainActivity::class.java.name, shadowOf(host).nextStartedActivity.component!!.className)
        assertTrue(visited() && host.isFinishing)
    }
}
