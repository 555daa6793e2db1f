/*
 * Robolectric tests of the results screen's map page, driven through the shared Results fixture.
 * They check the page's first state, the sheet's count text and fetched mini previews, and how a
 * reused sheet row is rebound. awaitUntil runs the main looper until asynchronous answers land,
 * and sheetLock reads the page's private lock by reflection so a test can wait for it to be
 * released.
 */
package app.search

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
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
import java.util.concurrent.locks.ReentrantLock

/**
 * The map page of the results screen. Google Play services' map does not draw here, so onMapReady
 * never runs: these cover the page opening and its sheet without the map.
 */
@RunWith(RobolectricTestRunner::class)
class MapResultsJobsTest {

    /**
     * Reflection ties this to a field named lock declared on BaseSearchResultsFragment. Renaming
     * that field breaks these tests at run time, not at compile time.
     */
    companion object {
        /** The lock the map page holds while its sheet moves. */
        fun sheetLock(page: BaseSearchResultsFragment) =
            BaseSearchResultsFragment::class.java.getDeclaredField("lock").apply { isAccessible = true }.get(page) as ReentrantLock
    }

    @After
    fun close() = Results.closeAll()

    @Test
    fun mapPageOpensWithItsMapAndSheet() {
        val r = Results(SearchParameters())
        // Page 0 of the pager is expected to be the map page when the screen opens.
        assertEquals(0, r.pager.currentItem)
        assertTrue(r.mapPage.childFragmentManager.findFragmentById(R.id.map_container) is SupportMapFragment)
        assertEquals(View.VISIBLE, r.mapPage.requireView().findViewById<View>(R.id.bottom_sheet_phone).visibility)
    }

    @Test
    fun theSheetFetchesTheMiniPreviewsOfItsResults() {
        val r = Results(SearchParameters())
        // Only results without geolocation go to the sheet. Their previews are saved and then set
        // to null, so the sheet has to fetch them again.
        val unlocalized = r.results.filter { !it.geolocalizzato }
        val previews = unlocalized.map { it.miniPreview!! }
        unlocalized.forEach { it.miniPreview = null }

        r.mapPage.showResults(unlocalized, BottomSheetBehavior.STATE_EXPANDED, false)
        val sheet = r.mapPage.requireView().findViewById<View>(R.id.bottom_sheet_phone)
        assertEquals(String.format(r.activity.getString(R.string.mini_preview_n_results_not_geolocalized), unlocalized.size),
            sheet.findViewById<TextView>(R.id.results_count).text.toString())
        awaitUntil { unlocalized[0].miniPreview != null }
        // Matching the saved preview's lot id shows that the fetched preview came back for the
        // right lot.
        assertEquals(previews[0].idLotto, unlocalized[0].miniPreview!!.idLotto)
        val pager = sheet.findViewById<ViewPager2>(R.id.mini_preview_phone_pager)
        awaitUntil { Screens.texts(pager).contains("${previews[0].comune} (${previews[0].provincia})") }
        awaitUntil { !sheetLock(r.mapPage).isLocked } // let go once the sheet has moved
    }

    @Test
    fun aSheetRowBoundAgainShowsOnlyItsNewLot() {
        val r = Results(SearchParameters())
        // Destructuring takes the first two unlocalized results and throws if there are fewer than
        // two.
        val (a, b) = r.results.filter { !it.geolocalizzato }
        // With no base price, b's row has to show the prezzo_nd text.
        b.miniPreview!!.prezzoBase = null
        r.mapPage.showResults(listOf(a, b), BottomSheetBehavior.STATE_EXPANDED, false)
        val rows = r.mapPage.requireView().findViewById<ViewPager2>(R.id.mini_preview_phone_pager).getChildAt(0) as RecyclerView
        awaitUntil { rows.adapter?.itemCount == 2 && Screens.texts(rows).contains(a.miniPreview!!.indirizzo) }
        // One row bound to a, then to a whose preview is still to come, then to b, as a scrolled pager does.
        val adapter = rows.adapter!!
        // The holder is made by hand, outside the RecyclerView's recycling, so the same one can be
        // bound three times in a row.
        val holder = adapter.createViewHolder(rows, adapter.getItemViewType(0))
        adapter.onBindViewHolder(holder, 0)
        // Nulling a's preview makes the second bind start a fetch for a. The assertions below then
        // check that this late answer does not overwrite b in the row.
        a.miniPreview = null
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        awaitUntil { a.miniPreview != null }
        fun shown(id: Int) = holder.itemView.findViewById<TextView>(id).text.toString()
        assertEquals(b.miniPreview!!.indirizzo, shown(R.id.address))
        assertEquals(r.activity.getString(R.string.prezzo_nd), shown(R.id.price))

        // A lot the server no longer knows has no preview to show.
        val gone = MapSearchResult().apply { idLotto = 9999 }
        r.mapPage.showResults(listOf(gone), BottomSheetBehavior.STATE_EXPANDED, false)
        awaitUntil { rows.findViewHolderForAdapterPosition(0) != null && rows.adapter?.itemCount == 1 }
        // A one-second settle window: the preview must still be null after it, so no answer has
        // set one for this lot.
        val settled = System.currentTimeMillis() + 1000
        awaitUntil { System.currentTimeMillis() > settled }
        assertEquals(null, gone.miniPreview)
    }
}
