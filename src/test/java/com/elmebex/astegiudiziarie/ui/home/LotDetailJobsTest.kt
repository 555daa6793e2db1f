/*
 * Robolectric tests of the lot detail screen, SchedaDettaglioActivity, and of the routes into it:
 * a push extra, or a new intent, sent to MainActivity, a search result, and a followed auction. A
 * test opens a lot by loading its sheet through SchedaDettaglioModel and then starting the
 * activity, which reads the loaded sheet. The DetailScreen object does this and reaches cells by
 * ElementType ordinal, taps toolbar actions and drains started intents from the application
 * shadow. It also plays the system's part in a finished download. DetailScreen records every
 * controller it builds; the @After closeAll destroys them and clears FileProvider's static cache.
 * Assertions compare texts and intents with the lot data the test server serves.
 */
package com.elmebex.astegiudiziarie.ui.home

import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.provider.OpenableColumns
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.MediaController
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.auction.detail.ElementType
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.server
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import app.search.SearchSingletons
import com.elmebex.astegiudiziarie.ui.media.VideoActivity
import com.elmebex.astegiudiziarie.ui.user.UserHostActivity
import com.elmebex.astegiudiziarie.ui.user.logIn
import com.elmebex.astegiudiziarie.ui.utils.WebViewActivity
import com.google.android.material.textfield.TextInputEditText
import constants.PreferenceKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowDownloadManager
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import ui.dialog.NoteDialogFragment

/** The lot detail screen: what it shows, and what a user does from it. */
@RunWith(RobolectricTestRunner::class)
class LotDetailJobsTest {

    @Before
    fun start() {
        // The user is cleared so each test starts logged out; tests that need a session call
        // login() themselves.
        UserHelper.user = null
        TestOIApplication.preload()
    }

    @After
    fun close() = DetailScreen.closeAll()

    @Test
    fun pushExtraOpensTheLotOnceAndEveryCellIsFilledAndCollapses() {
        // idLotto 1004 is the lot whose sheet carries idAsta 5004 ("COD. 5004") in this data.
        val main = DetailScreen.build(MainActivity::class.java,
            Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("idLotto", "1004"))
        val started = DetailScreen.awaitStarted(SchedaDettaglioActivity::class.java)
        // The extra is removed once handled, so a later start of the same intent finds nothing to
        // open.
        assertFalse(main.get().intent.hasExtra("idLotto"))
        // A later start of MainActivity opens nothing again.
        main.pause().stop().restart().start().resume()
        // Waits 1.5 s of wall-clock time, then checks that no new detail screen started.
        DetailScreen.idle(1500)
        assertTrue(DetailScreen.startedNow().none { it.component?.className == SchedaDettaglioActivity::class.java.name })

        // The detail screen built from the intent MainActivity sent shows the sheet loaded for
        // 1004.
        val detail = DetailScreen.build(SchedaDettaglioActivity::class.java, started).get()
        val header = DetailScreen.texts(DetailScreen.cell(detail, ElementType.LOT_HEADER))
        assertTrue(header.containsAll(listOf("Attico", "Piazza Mazzini 22", "Civitavecchia (RM)", "310.000,00 €",
            "Offerta minima 232.500,00 €", "COD. 5004")))
        assertTrue(DetailScreen.texts(DetailScreen.cell(detail, ElementType.ONLINE_SERVICES))
            .containsAll(listOf("Prenota una visita", "Scarica gli allegati (zip)", "Prenota assistenza")))
        assertTrue(DetailScreen.texts(DetailScreen.cell(detail, ElementType.LOT_DETAILS)).containsAll(listOf("Lotto 1", "IMMOBILI")))
        assertTrue(DetailScreen.texts(DetailScreen.cell(detail, ElementType.ASSETS)).containsAll(listOf("PIANO", "6", "VANI", "5.0", "METRI QUADRI", "130", "B")))
        assertTrue(DetailScreen.texts(DetailScreen.cell(detail, ElementType.SALE)).containsAll(listOf("PREZZO BASE", "310.000,00 €", "RILANCIO MINIMO IN CASO DI GARA", "2.000,00 €")))
        val procedure = DetailScreen.texts(DetailScreen.cell(detail, ElementType.PROCEDURE))
        assertTrue(procedure.any { it.startsWith("Tribunale di Roma") })
        assertTrue(procedure.contains("Dott.ssa Giulia Conti"))
        assertTrue(DetailScreen.texts(DetailScreen.cell(detail, ElementType.REPORT_ERROR)).contains("Scheda COD. 5004"))

        // The SALE cell's collapse button empties the row container, and a second tap rebuilds it
        // with the same number of rows.
        val sale = DetailScreen.cell(detail, ElementType.SALE)
        val rows = sale.findViewById<LinearLayout>(R.id.layout_container)
        val shown = rows.childCount
        sale.findViewById<Button>(R.id.button_collapse).performClick()
        assertEquals(0, rows.childCount)
        sale.findViewById<Button>(R.id.button_collapse).performClick()
        assertEquals(shown, rows.childCount)
    }

    @Test
    fun aNotificationWhileTheMainScreenRunsOpensItsLot() {
        val main = DetailScreen.build(MainActivity::class.java, null)
        // Drains whatever the main screen started on its own, so only the detail start is awaited
        // below.
        DetailScreen.startedNow()
        main.newIntent(Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java).putExtra("idLotto", "1004"))
        DetailScreen.awaitStarted(SchedaDettaglioActivity::class.java)
        assertEquals(5004L, SchedaDettaglioModel.scheda!!.lotto!!.idAsta)
    }

    @Test
    fun aResultAndAFavouriteOpenTheirDetail() {
        // A search with one parameter, as a user types it or a saved search restores it.
        SearchSingletons.setSearchParameters(SearchParameters(descrizione = "Appartamento"))
        val main = DetailScreen.build(MainActivity::class.java, null).get()
        val nav = androidx.navigation.Navigation.findNavController(main, R.id.nav_host_fragment)
        var show: Button? = null
        awaitUntil(20) { main.findViewById<Button>(R.id.button_show_results)?.takeIf { it.isEnabled }?.also { show = it } != null }
        show!!.performClick()
        awaitUntil(20) { nav.currentDestination?.id == R.id.searchResultsFragment }
        var results: RecyclerView? = null
        awaitUntil(20) {
            // The results list is the RecyclerView whose adapter is MapResultsAdapter2, once it
            // has children.
            results = DetailScreen.find(main.window.decorView) { it is RecyclerView && it.adapter is app.adapter.MapResultsAdapter2 && it.childCount > 0 } as RecyclerView?
            results != null
        }
        val first = results!!.findViewHolderForAdapterPosition(0)!!.itemView
        first.performClick()
        DetailScreen.awaitStarted(SchedaDettaglioActivity::class.java)
        // The tapped row's texts include the loaded sheet's address, which ties the opened sheet
        // to the tapped row.
        assertTrue(DetailScreen.texts(first).contains(SchedaDettaglioModel.scheda!!.lotto!!.indirizzo))

        TestOIApplication.login()
        nav.navigate(R.id.navigation_followed_auctions)
        var list: RecyclerView? = null
        // Waits for more than one followed auction, so the row search below has several to pick
        // from.
        awaitUntil {
            list = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment)!!.childFragmentManager
                .fragments.firstOrNull()?.view?.let { DetailScreen.find(it) { v -> v is RecyclerView } as RecyclerView? }
            (list?.adapter?.itemCount ?: 0) > 1
        }
        // Scrolls to each position in turn, because a holder exists only for laid-out positions,
        // then picks the row showing "Torino (TO)".
        val row = (0 until list!!.adapter!!.itemCount).map { position ->
            list!!.scrollToPosition(position)
            var holder: RecyclerView.ViewHolder? = null
            awaitUntil { list!!.findViewHolderForAdapterPosition(position)?.also { holder = it } != null }
            holder!!.itemView
        }.first { DetailScreen.texts(it).contains("Torino (TO)") }
        row.performClick()
        // A followed auction opens in the nav graph's detailFragment, not in a new activity, and
        // shows the sheet with idAsta 5001.
        awaitUntil { nav.currentDestination?.id == R.id.detailFragment }
        assertEquals(5001L, SchedaDettaglioModel.scheda?.lotto?.idAsta)
        awaitUntil {
            (DetailScreen.find(main.window.decorView) { it is RecyclerView && it.adapter is detail.ElementAdapter } as RecyclerView?)
                ?.findViewHolderForAdapterPosition(0)?.let { DetailScreen.texts(it.itemView).contains("COD. 5001") } == true
        }
    }

    @Test
    fun outcomeTextFollowsEachEsito() {
        // Opens a lot and returns the outcome text of its header cell.
        fun esito(idLotto: Long): TextView =
            DetailScreen.cell(DetailScreen.open(idLotto), ElementType.LOT_HEADER).findViewById(R.id.esito)

        // Lot 1004 has no outcome and hides the text. The others show award, desertion or
        // postponement, the last with a date and a 09:00 time.
        assertEquals(View.GONE, esito(1004).visibility)
        assertEquals("Aggiudicata a 109.760,00 €", esito(1001).text.toString().replace('\u00A0', ' '))
        assertTrue(esito(1002).text.startsWith("Deserta - Prossima presunta vendita "))
        assertTrue(esito(1016).text.matches(Regex("Rinviata al \\d\\d/\\d\\d/\\d{4} ore 09:00")))
        // For suspended (1006) and extinguished (1008) lots, a dialog names the word and the media
        // pager is hidden.
        for ((idLotto, word) in listOf(1006L to "sospensione", 1008L to "estinzione")) {
            val header = DetailScreen.cell(DetailScreen.open(idLotto), ElementType.LOT_HEADER)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            assertTrue(DetailScreen.texts(dialog.window!!.decorView).any { it.contains(word) })
            assertEquals(View.GONE, header.findViewById<View>(R.id.layout_view_pager).visibility)
        }
    }

    @Test
    fun theVideoGoesOnFromWhereItWasAfterARotationAndReturnsThatPosition() {
        val source = server.url() + "/Allegato/video_1002.mp4"
        // Registers a 60000 ms medium so that the shadow player can prepare this source; ready()
        // returns a prepared player for the onPrepared callback.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(source), ShadowMediaPlayer.MediaInfo(60000, 0))
        fun ready() = MediaPlayer().apply { setDataSource(source); prepare() }
        val opened = Intent(RuntimeEnvironment.getApplication(), VideoActivity::class.java)
            .putExtra(PreferenceKeys.videoUrlKey(), source).putExtra(PreferenceKeys.videoPositionKey(), 0)
        val player = DetailScreen.build(VideoActivity::class.java, opened)
        fun video() = player.get().findViewById<android.widget.VideoView>(R.id.videoView)
        // Playing, the user drags the controller's bar to 12 s, then turns the device.
        shadowOf(video()).onPreparedListener.onPrepared(ready())
        video().seekTo(12000)
        // After recreation and a new prepare, the position is back at 12000 ms.
        player.recreate()
        shadowOf(video()).onPreparedListener.onPrepared(ready())
        assertEquals(12000, video().currentPosition)

        // At 20 s the user closes the player with back.
        video().seekTo(20000)
        // Back goes through the controller the VideoView holds in its mMediaController field. The
        // screen finishes with the position (20000) as its result code.
        ReflectionHelpers.getField<MediaController>(video(), "mMediaController")
            .dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        assertEquals(20000, shadowOf(player.get()).resultCode)
    }

    @Test
    fun goodsAreShownByGenre() {
        // Movable goods (a car) and intangible ones (shares): delivery instead of floor and rooms.
        for (idLotto in listOf(1010L, 1018L)) {
            val goods = DetailScreen.texts(DetailScreen.cell(DetailScreen.open(idLotto), ElementType.ASSETS))
            assertTrue(goods.containsAll(listOf("MODALITÀ DI CONSEGNA", "LUOGO DI RITIRO")))
            assertTrue(goods.any { it.startsWith("Istituto Vendite Giudiziarie di ") })
            assertFalse(goods.contains("VANI"))
        }
    }

    @Test
    fun galleryCountsPagesJumpsAndPlaysTheVideo() {
        val header = DetailScreen.cell(DetailScreen.open(1002), ElementType.LOT_HEADER)
        val counter = header.findViewById<TextView>(R.id.page_counter)
        val pager = header.findViewById<ViewPager2>(R.id.pager_multimedia)
        // The counter counts within the current section: 1 / 3 in the photos, 1 / 1 in the plan
        // and in the video.
        assertEquals("1 / 3", counter.text.toString())
        // The buttons jump to pages: plan to 3, tour to 5, video to 4.
        header.findViewById<Button>(R.id.button_planimetry).performClick()
        assertEquals(3, pager.currentItem)
        assertEquals("1 / 1", counter.text.toString())
        header.findViewById<Button>(R.id.button_tour).performClick()
        assertEquals(5, pager.currentItem)
        header.findViewById<Button>(R.id.button_video).performClick()
        assertEquals(4, pager.currentItem)
        assertEquals("1 / 1", counter.text.toString())

        // ViewPager2 holds its pages in an inner RecyclerView, its first child.
        val pages = pager.getChildAt(0) as RecyclerView
        var page: View? = null
        // Waits until page 4, the video, is laid out before tapping it.
        awaitUntil { pages.findViewHolderForAdapterPosition(4)?.itemView?.also { page = it } != null }
        page!!.performClick()
        val video = DetailScreen.awaitStarted(VideoActivity::class.java)
        val player = DetailScreen.build(VideoActivity::class.java, video).get()
        assertEquals(server.url() + "/Allegato/video_1002.mp4",
            shadowOf(player.findViewById<android.widget.VideoView>(R.id.videoView)).videoURIString)
    }

    @Test
    fun onlineSaleAndBookingOpenTheirPagesAndAssistanceTheBrowser() {
        // Participate is in the header cell; the ONLINE_SERVICES cell is fetched after the tap.
        val services = DetailScreen.cell(DetailScreen.open(1004).also { detail ->
            DetailScreen.cell(detail, ElementType.LOT_HEADER).findViewById<Button>(R.id.button_participate).performClick()
        }, ElementType.ONLINE_SERVICES)
        // The online sale page opens in the app's WebViewActivity, with the address in the "url"
        // extra.
        assertEquals("https://www.online-sales.example/scheda.aspx?scheda=70003",
            DetailScreen.awaitStarted(WebViewActivity::class.java).getStringExtra("url"))

        // Booking a visit asks for confirmation first; confirming opens the booking page in
        // WebViewActivity.
        services.findViewById<Button>(R.id.button_booka_visit).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals("https://pvp.giustizia.it/pvp/it/prenotazione_visita.page?contentId=900003&beneId=800003",
            DetailScreen.awaitStarted(WebViewActivity::class.java).getStringExtra("url"))

        // Assistance leaves the app with an ACTION_VIEW intent. single() also proves nothing else
        // was started.
        services.findViewById<Button>(R.id.book_assistance).performClick()
        val browser = DetailScreen.startedNow().single()
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https://www.auction-portal.example/PrenotaAssistenza/Index", browser.dataString)
    }

    @Test
    fun aSubjectWithContactsOffersDialAndEmail() {
        val procedure = DetailScreen.cell(DetailScreen.open(1004), ElementType.PROCEDURE)
        val rows = procedure.findViewById<LinearLayout>(R.id.layout_container)
        fun row(text: String) = (0 until rows.childCount).map { rows.getChildAt(it) }.first { r -> DetailScreen.texts(r).any { it.contains(text) } }
        // A subject without contacts has no click listener.
        assertFalse(row("Dott.ssa Giulia Conti").hasOnClickListeners())

        // Taps the contact row, checks the dialog's three choices (two calls and an email) and
        // taps the chosen one; exactly one intent must start.
        fun choose(item: Int): Intent {
            row("carlo.fontana@studio.example").performClick()
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val items = (0 until dialog.listView.adapter.count).map { dialog.listView.adapter.getItem(it).toString() }
            assertEquals(listOf("Chiama 324 0418916", "Chiama 014 0031676", "Email carlo.fontana@studio.example"), items)
            dialog.listView.performItemClick(null, item, item.toLong())
            return DetailScreen.startedNow().single()
        }
        val dial = choose(0)
        assertEquals(Intent.ACTION_DIAL, dial.action)
        assertEquals("tel:324 0418916", dial.dataString)
        // The email is wrapped in a chooser; the ACTION_SEND intent is its EXTRA_INTENT.
        val mail = choose(2).getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, mail.action)
        assertEquals("carlo.fontana@studio.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Richiesta contatto - Aste Giudiziarie Lotto 5004", mail.getStringExtra(Intent.EXTRA_SUBJECT))

        // A device with no dialer, such as a Wi-Fi-only tablet: the user is told, the screen stays.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        row("carlo.fontana@studio.example").performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, 0, 0)
        assertEquals(procedure.context.getString(R.string.no_dialer_installed), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theVisitButtonOfAVisitableLotShowsInARowBoundBeforeToAnother() {
        // A car (not visitable), then an apartment (visitable) in the same row, as a recycled list binds it.
        val detail = DetailScreen.open(1010)
        val services = DetailScreen.cell(detail, ElementType.ONLINE_SERVICES)
        assertEquals(View.GONE, services.findViewById<View>(R.id.button_booka_visit).visibility)
        var loaded = false
        // Loads lot 1004 into the model and rebinds the same holder at the ONLINE_SERVICES
        // position; the button must show again.
        SchedaDettaglioModel.getScheda(1004) { _, _ -> loaded = true }
        awaitUntil { loaded }
        val list = detail.findViewById<RecyclerView>(R.id.recycler_view)
        list.adapter!!.onBindViewHolder(list.getChildViewHolder(services), ElementType.ONLINE_SERVICES.ordinal)
        assertEquals(View.VISIBLE, services.findViewById<View>(R.id.button_booka_visit).visibility)
    }

    @Test
    fun reportAnErrorMailsTheChosenTypeToTheReportAddress() {
        val cell = DetailScreen.cell(DetailScreen.open(1004), ElementType.REPORT_ERROR)
        val period = cell.findViewById<TextView>(R.id.publication).text.toString()
        // The period line shows two dates in dd/MM/yyyy form.
        assertTrue(period, period.matches(Regex("Pubblicata dal \\d\\d/\\d\\d/\\d{4} al \\d\\d/\\d\\d/\\d{4}")))
        cell.findViewById<Button>(R.id.button_segnala).performClick()
        var dialog: AlertDialog? = null
        // Waits until the dialog is showing and has its list.
        awaitUntil { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && it.listView != null }?.also { dialog = it } != null }
        val list = dialog!!.listView
        assertEquals(listOf("Indirizzo errato", "Prezzo errato", "Foto non corrispondenti", "Altro"),
            (0 until list.adapter.count).map { list.adapter.getItem(it).toString() })
        // Item 1 is "Prezzo errato", which appears in the subject after the auction code 5004.
        list.performItemClick(null, 1, 1)
        val mail = DetailScreen.startedNow().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("segnalazioni@auction-portal.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.single())
        assertEquals("Segnalazione sull'asta 5004: Prezzo errato", mail.getStringExtra(Intent.EXTRA_SUBJECT))
    }

    @Test
    fun favouriteAsksToLogInThenTheHeartAndTheNotesReachTheServer() {
        val detail = DetailScreen.open(1004)
        DetailScreen.menuAction(detail, R.id.action_favorite)
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(DetailScreen.texts(ask.window!!.decorView).contains(detail.getString(R.string.need_to_login_to_use_functionalities)))
        // Agreeing to log in starts the login screen for a result.
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // The login screen answers the detail, which then saves the favourite it was asked for.
        val toLogin = DetailScreen.awaitStarted(UserHostActivity::class.java)
        val login = DetailScreen.build(UserHostActivity::class.java, toLogin).get()
        logIn(login, "mario.rossi", "Password1!")
        awaitUntil { login.isFinishing }
        // The login result goes back to the detail, which then saves the favourite it was asked
        // for.
        shadowOf(detail).receiveResult(toLogin, shadowOf(login).resultCode, shadowOf(login).resultIntent)
        // The server's stored favourite for this user with idAsta 5004, or null.
        fun stored() = server.favourites("mario.rossi").firstOrNull { it.get("idAsta").asLong == 5004L }
        // The drawable id the toolbar heart was created from: filled when saved, outline when not.
        fun heart() = shadowOf(detail.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_favorite).icon).createdFromResId
        awaitUntil { stored() != null && heart() == R.drawable.ic_heart_24dp }
        // The login's own refresh of the user, however late it lands, keeps the new favourite.
        DetailScreen.idle(500)
        assertTrue(UserHelper.user!!.astePreferite!!.any { it.idAsta == 5004L })

        DetailScreen.menuAction(detail, R.id.action_notes)
        var notes: NoteDialogFragment? = null
        // Waits until the notes dialog, found by its class's simple name, has a view.
        awaitUntil { (detail.supportFragmentManager.findFragmentByTag(NoteDialogFragment::class.java.simpleName) as NoteDialogFragment?)?.takeIf { it.view != null }?.also { notes = it } != null }
        notes!!.requireView().findViewById<TextInputEditText>(R.id.text).setText("Chiedere le chiavi al custode")
        notes!!.requireView().findViewById<Button>(R.id.buttonConfirm).performClick()
        // The note reaches the server's favourite, and a toast confirms it.
        awaitUntil { stored()?.get("nota")?.asString == "Chiedere le chiavi al custode" }
        awaitUntil { ShadowToast.getTextOfLatestToast() == "Note successfully saved" }

        // A second tap removes the favourite from the server and empties the heart.
        DetailScreen.menuAction(detail, R.id.action_favorite)
        awaitUntil { stored() == null && heart() == R.drawable.ic_heart_outline_24dp }
    }

    @Test
    fun theNotesDialogKeepsTheTypedNoteOnReturnAndClosesWhenTheScreenIsRecreated() {
        TestOIApplication.login()
        var loaded = false
        // The sheet is loaded into the model first, because the screen is built with no intent and
        // reads the model.
        SchedaDettaglioModel.getScheda(1004) { _, _ -> loaded = true }
        awaitUntil { loaded }
        DetailScreen.startedNow()
        val screen = DetailScreen.build(SchedaDettaglioActivity::class.java, null)
        DetailScreen.menuAction(screen.get(), R.id.action_notes)
        fun notes() = screen.get().supportFragmentManager.findFragmentByTag(NoteDialogFragment::class.java.simpleName) as NoteDialogFragment?
        awaitUntil { notes()?.view != null }
        val field = notes()!!.requireView().findViewById<TextInputEditText>(R.id.text)
        field.setText("Chiedere le chiavi al custode")
        // The user switches to another app and comes back.
        screen.pause().stop().restart().start().resume()
        assertEquals("Chiedere le chiavi al custode", field.text.toString())

        // Rotated: the new screen's dialog has no one to answer, so it closes instead of taking a tap.
        screen.recreate()
        notes()?.view?.findViewById<Button>(R.id.buttonCancel)?.performClick()
        awaitUntil { true }
        assertEquals(null, notes())
    }

    @Test
    fun shareSendsTheLotLink() {
        DetailScreen.menuAction(DetailScreen.open(1004), R.id.action_share)
        // Share goes through a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the lot link.
        val share = DetailScreen.startedNow().single().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("https://www.auction-portal.example/scheda/1004", share.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun attachmentsZipDownloadsForALoggedInUserAndTheProgressEnds() {
        val loggedOut = DetailScreen.cell(DetailScreen.open(1004), ElementType.ONLINE_SERVICES)
        // Logged out, the zip button asks about logging in. Declining ends the progress.
        loggedOut.findViewById<Button>(R.id.button_attachments_zip).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        awaitUntil { loggedOut.findViewById<ProgressBar>(R.id.progressBar).visibility == View.GONE }

        TestOIApplication.login()
        val detail = DetailScreen.open(1004)
        val services = DetailScreen.cell(detail, ElementType.ONLINE_SERVICES)
        services.findViewById<Button>(R.id.button_attachments_zip).performClick()
        // Logged in, the tap shows progress and queues a download of the zip for lot 1004.
        assertEquals(View.VISIBLE, services.findViewById<ProgressBar>(R.id.progressBar).visibility)
        val request = DetailScreen.lastDownload()
        assertEquals(server.url() + "/allegato/zip?id=1004", request.uri.toString())

        // Completing the download writes the file, opens it, and hides the progress.
        assertEquals("lotto_1004.zip", DetailScreen.completeDownload(detail, request, "PK zip"))
        assertEquals(View.GONE, services.findViewById<ProgressBar>(R.id.progressBar).visibility)
    }
}

/** Opens the lot detail and reaches its cells and menu as a user does. */
object DetailScreen {

    /** Loads the lot's sheet as a search result's tap does, then starts the detail screen. */
    fun open(idLotto: Long): SchedaDettaglioActivity {
        // Waits for the sheet and drains earlier starts, so later checks see only starts from this
        // screen.
        var loaded = false
        SchedaDettaglioModel.getScheda(idLotto) { _, _ -> loaded = true }
        awaitUntil { loaded }
        startedNow()
        return build(SchedaDettaglioActivity::class.java, null).get()
    }

    /**
     * Every controller built here, kept for closeAll.
     */
    private val screens = ArrayList<ActivityController<*>>()

    /** Starts a screen as the system does; closeAll ends it, so nothing it observes outlives the test. */
    fun <T : android.app.Activity> build(screen: Class<T>, intent: Intent?): ActivityController<T> =
        Robolectric.buildActivity(screen, intent).setup().also { screens.add(it) }

    fun closeAll() {
        // runCatching lets one failing teardown leave the others to run; the list is then cleared.
        screens.forEach { runCatching { it.pause().stop().destroy() } }
        screens.clear()
        // FileProvider keeps the roots it read in a static cache, and each test has its own storage.
        (androidx.core.content.FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
            .get(null) as MutableMap<*, *>).clear()
    }

    /** The cell of that type, once the list has scrolled to it. */
    fun cell(activity: SchedaDettaglioActivity, type: ElementType): View {
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // The cell of each ElementType sits at the adapter position equal to its ordinal. SALE,
        // for instance, is found at SALE.ordinal once the list has scrolled there.
        list.scrollToPosition(type.ordinal)
        var holder: RecyclerView.ViewHolder? = null
        awaitUntil { list.findViewHolderForAdapterPosition(type.ordinal)?.also { holder = it } != null }
        return holder!!.itemView
    }

    /** Taps an item of the toolbar's menu (hidden ones too, which keep their listeners). */
    fun menuAction(activity: SchedaDettaglioActivity, id: Int) {
        val menu = activity.findViewById<Toolbar>(R.id.toolbar).menu
        // Waits for the menu to be inflated; performIdentifierAction then runs the item's action.
        awaitUntil { menu.findItem(id) != null }
        menu.performIdentifierAction(id, 0)
    }

    fun lastDownload(): ShadowDownloadManager.ShadowRequest {
        val manager = Shadow.extract<ShadowDownloadManager>(
            RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE))
        // Reads the id of the cursor's last row, then takes that id's shadow request from the
        // shadow manager.
        val downloads = (RuntimeEnvironment.getApplication().getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)
            .query(DownloadManager.Query())
        var last = -1L
        while (downloads.moveToNext()) last = downloads.getLong(downloads.getColumnIndex(DownloadManager.COLUMN_ID))
        return Shadow.extract(manager.getRequest(last))
    }

    /**
     * Does what the system does when the request's file has arrived: writes it at the request's
     * destination and broadcasts the completion. Checks that the viewer the app then starts gets a
     * Uri it can read that file through, and returns the file's name.
     */
    fun completeDownload(activity: android.app.Activity, shadow: ShadowDownloadManager.ShadowRequest, content: String): String {
        // The file goes where the request's destination Uri points; its parent directories are
        // created first.
        val file = java.io.File(shadow.destination.path!!)
        file.parentFile!!.mkdirs()
        file.writeText(content)
        shadow.status = DownloadManager.STATUS_SUCCESSFUL
        // The system delivers it to the receivers the screen registered, with the screen as context.
        val done = Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, shadow.id)
        // Only receivers registered for the completion action get the broadcast, each with the
        // screen as context.
        shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers
            .filter { it.intentFilter.hasAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE) }
            .forEach { it.broadcastReceiver.onReceive(activity, done) }
        var view: Intent? = null
        awaitUntil {
            // The viewer may come wrapped in a chooser, so each start's EXTRA_INTENT is checked,
            // falling back to the start itself.
            startedNow().map { it.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: it }
                .firstOrNull { it.action == Intent.ACTION_VIEW }?.also { view = it } != null
        }
        // The viewer needs read permission on a content Uri to open the file.
        assertTrue(view!!.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri: Uri = view!!.data!!
        assertEquals("content", uri.scheme)
        // The provider names the file and its size, read from the file the Uri points at.
        RuntimeEnvironment.getApplication().contentResolver.query(uri, null, null, null, null)!!.use {
            it.moveToFirst()
            assertEquals(file.name, it.getString(it.getColumnIndexOrThrow(OpenableColumns.DISPLAY_NAME)))
            assertEquals(content.length.toLong(), it.getLong(it.getColumnIndexOrThrow(OpenableColumns.SIZE)))
        }
        return file.name
    }

    /** The visible texts, with the no-break spaces of the currency format as plain spaces. */
    fun texts(view: View) = Screens.texts(view).map { it.replace('\u00A0', ' ') }

    /**
     * Drains the application's queue of started activities; each call removes what it returns, so
     * a later call sees only newer starts.
     */
    fun startedNow(): List<Intent> {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        return generateSequence { app.nextStartedActivity }.toList()
    }

    /**
     * Polls the drained starts; intents for other classes seen while waiting are dropped.
     */
    fun awaitStarted(activity: Class<*>): Intent {
        var found: Intent? = null
        awaitUntil { startedNow().firstOrNull { it.component?.className == activity.name }?.also { found = it } != null }
        return found!!
    }

    /**
     * Waits by wall-clock time, polling through awaitUntil until millis have passed.
     */
    fun idle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        awaitUntil { System.currentTimeMillis() > end }
    }

    /**
     * Depth-first, checking a view before its children, and returns the first match or null.
     */
    fun find(view: View, match: (View) -> Boolean): View? = when {
        match(view) -> view
        view is android.view.ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it), match) }
        else -> null
    }
}
