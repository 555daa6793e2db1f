package app.search

import android.view.View
import android.widget.TextView
import androidx.viewpager2.widget.ViewPager2
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.ui.home.ResultsJobsTest.Results
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.material.bottomsheet.BottomSheetBehavior
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The map page of the results screen. Google Play services' map does not draw here, so onMapReady
 * never runs: these cover the page opening and its sheet without the map.
 */
@RunWith(RobolectricTestRunner::class)
class MapResultsJobsTest {

    @After
    fun close() = Results.closeAll()

    @Test
    fun mapPageOpensWithItsMapAndSheet() {
        val r = Results(SearchParameters())
        assertEquals(0, r.pager.currentItem)
        assertTrue(r.mapPage.childFragmentManager.findFragmentById(R.id.map_container) is SupportMapFragment)
        assertEquals(View.VISIBLE, r.mapPage.requireView().findViewById<View>(R.id.bottom_sheet_phone).visibility)
    }

    @Test
    fun theSheetFetchesTheMiniPreviewsOfItsResults() {
        val r = Results(SearchParameters())
        val unlocalized = r.results.filter { !it.geolocalizzato }
        val previews = unlocalized.map { it.miniPreview!! }
        unlocalized.forEach { it.miniPreview = null }

        r.mapPage.showResults(unlocalized, BottomSheetBehavior.STATE_EXPANDED, false)
        val sheet = r.mapPage.requireView().findViewById<View>(R.id.bottom_sheet_phone)
        assertEquals(String.format(r.activity.getString(R.string.mini_preview_n_results_not_geolocalized), unlocalized.size),
            sheet.findViewById<TextView>(R.id.results_count).text.toString())
        awaitUntil { unlocalized[0].miniPreview != null }
        assertEquals(previews[0].idLotto, unlocalized[0].miniPreview!!.idLotto)
        val pager = sheet.findViewById<ViewPager2>(R.id.mini_preview_phone_pager)
        awaitUntil { Screens.texts(pager).contains("${previews[0].comune} (${previews[0].provincia})") }
    }
}
