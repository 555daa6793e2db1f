/*
 * Robolectric tests that open a lot's detail, tap a button in one of its cells and check the
 * screen that starts: the attachments list and the file a row downloads, the previous-sales list
 * and its chart, and the info and offers pages with their links. Every test reaches its screen
 * through openFrom and reads list rows through rows. The user kept on UserHelper is cleared and
 * the test application preloaded before each test, and DetailScreen.closeAll runs after each one.
 */
package com.elmebex.astegiudiziarie.ui.zoom

import android.content.Intent
import android.net.Uri
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import app.auction.detail.ElementType
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.server
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.VenditaPrecedente
import com.elmebex.astegiudiziarie.ui.home.DetailScreen
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screens the lot detail opens: attachments, previous sales, and the info texts. */
@RunWith(RobolectricTestRunner::class)
class LotDetailZoomJobsTest {

    @Before
    fun start() {
        // The user lives on UserHelper rather than on the test instance, so it is set back to null
        // before every test instead of being carried over from the last one.
        UserHelper.user = null
        TestOIApplication.preload()
    }

    @After
    fun close() = DetailScreen.closeAll()

    /**
     * Clicks the button, then hands the activity class and the result of DetailScreen.awaitStarted
     * to DetailScreen.build and returns the built activity, typed as the class asked for.
     */
    private fun <T : android.app.Activity> openFrom(button: View, screen: Class<T>): T {
        button.performClick()
        return DetailScreen.build(screen, DetailScreen.awaitStarted(screen)).get()
    }

    private fun rows(list: RecyclerView): List<View> {
        // Waits until position 0 has a view holder, so the list has data and a layout. Each
        // position must then be bound, because a position without a view holder gives null and the
        // !! throws.
        awaitUntil { list.findViewHolderForAdapterPosition(0) != null }
        return (0 until list.adapter!!.itemCount).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @Test
    fun attachmentsAreListedInOrderAndATapOpensTheDownloadedFile() {
        // Lot 1001's header cell holds the attachments button.
        val header = DetailScreen.cell(DetailScreen.open(1001), ElementType.LOT_HEADER)
        val screen = openFrom(header.findViewById(R.id.button_allegati), AttachmentsListActivity::class.java)
        val rows = rows(screen.findViewById(R.id.recycler_view))
        // Each row's first text is its title, and the list must keep this exact order.
        assertEquals(listOf("Ordinanza di vendita", "Avviso di vendita", "Perizia di stima", "Altro allegato"),
            rows.map { Screens.texts(it).first() })

        // Tapping the first row starts a download. Its URI is the server URL, then /Allegato/, the
        // file name and the lot id.
        rows[0].performClick()
        val request = DetailScreen.lastDownload()
        assertEquals(server.url() + "/Allegato/ordinanza_1001.pdf/1001", request.uri.toString())
        // Completing the download with a small body is expected to give back the name of the
        // downloaded file.
        assertEquals("ordinanza_1001.pdf", DetailScreen.completeDownload(screen, request, "%PDF ordinanza"))
    }

    @Test
    fun aSuspendedOrExtinguishedSaleListsOnlyTheOrderDocuments() {
        // Both lots must show a single row, the order of sale, where lot 1001 shows four.
        for (idLotto in listOf(1006L, 1008L)) {
            val header = DetailScreen.cell(DetailScreen.open(idLotto), ElementType.LOT_HEADER)
            val screen = openFrom(header.findViewById(R.id.button_allegati), AttachmentsListActivity::class.java)
            assertEquals(listOf("Ordinanza di vendita"), rows(screen.findViewById(R.id.recycler_view)).map { Screens.texts(it).first() })
        }
    }

    @Test
    fun previousSalesRowAndChartPointSelectEachOther() {
        val actions = DetailScreen.cell(DetailScreen.open(1003), ElementType.ACTIONS)
        val screen = openFrom(actions.findViewById(R.id.button_previous_sales), VenditePrecedentiListActivity::class.java)
        val list = screen.findViewById<RecyclerView>(R.id.recycler_view)
        val chart = screen.findViewById<LineChart>(R.id.chart)
        val rows = rows(list)
        assertEquals(2, rows.size)
        // Each row's tag holds its VenditaPrecedente, so the selection can be read from the model.
        val sales = rows.map { it.tag as VenditaPrecedente }

        rows[0].performClick()
        assertTrue(sales[0].selected)
        // A sale's point on the chart has its sale date, in milliseconds as a float, for x.
        assertEquals(sales[0].dataVendita!!.time.toFloat(), chart.highlighted!!.single().x)

        // Selects the second sale from the chart side. With two arguments, highlightValue also
        // calls the chart's listener.
        chart.highlightValue(sales[1].dataVendita!!.time.toFloat(), 0)
        awaitUntil { true }
        // Selection is single, so choosing sale 1 on the chart must mark its row and clear sale 0.
        assertTrue(sales[1].selected)
        assertFalse(sales[0].selected)
    }

    @Test
    fun infoAndPresentationOfOffersShowTheirTextsWithLinks() {
        val elsewhere = DetailScreen.cell(DetailScreen.open(1004), ElementType.ACTIONS)
        // Lot 1004 hides the info button, and lot 1048 shows it.
        assertEquals(View.GONE, elsewhere.findViewById<View>(R.id.button_info).visibility)

        val actions = DetailScreen.cell(DetailScreen.open(1048), ElementType.ACTIONS)
        val info = openFrom(actions.findViewById<Button>(R.id.button_info), SimpleTextActivity::class.java)
        assertEquals("Informazioni", info.findViewById<Toolbar>(R.id.toolbar).title)
        val web = info.findViewById<WebView>(R.id.webview)
        // The info text is loaded as data with a base URL, and it must contain the mail link.
        assertTrue(shadowOf(web).lastLoadDataWithBaseURL.data.contains("mailto:info@auction-portal.example"))
        // Calls the page's WebViewClient directly, as a tap on the mail link would. The one
        // activity started carries the mail intent under EXTRA_INTENT.
        shadowOf(web).webViewClient.shouldOverrideUrlLoading(web, link("mailto:info@auction-portal.example"))
        val mail = DetailScreen.startedNow().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("info@auction-portal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())

        val offers = openFrom(actions.findViewById<Button>(R.id.button_presentation_of_offers), SimpleTextActivity::class.java)
        assertEquals("Presentazione delle offerte", offers.findViewById<Toolbar>(R.id.toolbar).title)
        val page = offers.findViewById<WebView>(R.id.webview)
        // A web link is not opened in the page. It starts a single ACTION_VIEW intent with the
        // same URL.
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, link("https://pvp.giustizia.it/pvp/it/faq.page"))
        val browser = DetailScreen.startedNow().single()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://pvp.giustizia.it/pvp/it/faq.page", browser.dataString)
    }

    /** A tap on a link of the page, as the WebView reports it. */
    private fun link(url: String) = object : WebResourceRequest {
        // Reports a GET in the main frame with a user gesture and no headers.
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders(): Map<String, String> = emptyMap()
    }
}
