/*
 * Tests AdvancedSearchFiltersActivity, the advanced filter screen, in its home and results modes.
 * Each test resets SearchSingletons.searchParameters and waits for sale types and courts to load;
 * the screen writes every filter into that shared object and recounts the matches, shown on the
 * show-results button. The helpers act as a user would: choose opens a
 * GeneralSimpleItemChoiceActivity from a row and hands its result back, pickDate confirms a date
 * dialog, type enters text and presses done, and each then waits for the progress bar to hide.
 * Activities are opened with start and closed after each test by closeStarted.
 */
package com.elmebex.astegiudiziarie.ui.home

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Switch
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import app.search.SearchSingletons
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.preload
import com.elmebex.astegiudiziarie.comms.helper.TipoVenditaHelper
import com.elmebex.astegiudiziarie.comms.helper.TribunaleHelper
import com.elmebex.astegiudiziarie.comms.model.Order
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.ui.home.AdvancedSearchFragment.SearchScreenMode
import com.elmebex.astegiudiziarie.ui.zoom.GeneralSimpleItemChoiceActivity
import com.elmebex.astegiudiziarie.ui.zoom.OrderingChoiceActivity
import com.google.android.material.textfield.TextInputEditText
import constants.ExtraKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdvancedSearchJobsTest {

    /**
     * Set by open or by a test that starts the screen itself; every helper reads this one.
     */
    private lateinit var screen: AdvancedSearchFiltersActivity

    @After
    fun leave() = closeStarted()

    @Before
    fun fresh() {
        preload()
        SearchSingletons.searchParameters = SearchParameters()
        // The choice lists for sale types and courts need these loaded before any row is tapped.
        awaitUntil { TipoVenditaHelper.items.isNotEmpty() && TribunaleHelper.items.isNotEmpty() }
    }

    /** The advanced screen as the home screen (or the results screen) opens it. */
    private fun open(mode: SearchScreenMode) {
        // The mode travels as an extra; home and results mode differ in what the clear action
        // does.
        val intent = Intent(org.robolectric.RuntimeEnvironment.getApplication(), AdvancedSearchFiltersActivity::class.java)
            .putExtra(ExtraKeys.searchScreenModeKey(), mode)
        screen = start(AdvancedSearchFiltersActivity::class.java, intent)
        // The location request is refused so the screen goes on without a position.
        answerLocationRequest(screen, false)
        awaitUntil { true }
    }

    private fun label(id: Int) = screen.text(id)

    /** Waits for the count a change started, as a user does before the next change. */
    private fun settle() = awaitUntil { screen.findViewById<View>(R.id.progressBar).visibility == View.GONE }

    /** Opens a choice list from its row, taps the item and comes back, as the user does. */
    private fun choose(row: Int, item: String, filter: String? = null) {
        screen.findViewById<View>(row).performClick()
        // The row's request is taken from the started activities and checked to be the generic
        // choice list before that activity is built.
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(GeneralSimpleItemChoiceActivity::class.java.name, request.component?.className)
        val choice = start(GeneralSimpleItemChoiceActivity::class.java, request)
        val list = choice.findViewById<RecyclerView>(R.id.recycler_view)
        filter?.let {
            // With a query typed, the list still shows the courts and authorities section titles,
            // which row must find, while Torino is filtered out.
            val search = shadowOf(choice).optionsMenu.findItem(R.id.search).actionView as SearchView
            search.setQuery(it, false)
            list.row(choice.getString(R.string.courts))
            list.row(choice.getString(R.string.authorities))
            assertFalse("Torino" in Screens.texts(list))
        }
        list.row(item).performClick()
        // Some choices finish the list on tap; otherwise back closes it, so the choice ends in
        // either case.
        if (!choice.isFinishing) choice.onBackPressed()
        // The choice's result code and intent are handed to the filter screen by hand, as
        // Robolectric does not return results itself.
        shadowOf(screen).receiveResult(request, shadowOf(choice).resultCode, shadowOf(choice).resultIntent)
        settle()
    }

    /** Picks the day in the date picker that the row opened and confirms it. */
    private fun pickDate(year: Int, month: Int, day: Int) {
        // The dialog opens after the row tap, so the test waits until it is the latest dialog and
        // showing.
        awaitUntil { ShadowDialog.getLatestDialog() is DatePickerDialog && ShadowDialog.getLatestDialog().isShowing }
        val dialog = ShadowDialog.getLatestDialog() as DatePickerDialog
        // The month is zero-based as in DatePicker: pickDate(2001, 0, 15) stores 2001-01-15.
        dialog.updateDate(year, month, day)
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        awaitUntil { !dialog.isShowing }
        settle()
    }

    private fun type(id: Int, text: String) {
        // IME_ACTION_DONE commits the text as the keyboard's done key would.
        screen.findViewById<TextInputEditText>(id).apply { setText(text); onEditorAction(EditorInfo.IME_ACTION_DONE) }
        settle()
    }

    private fun assertCount(n: Int) {
        // One match uses the singular label, otherwise the plural format gets n: assertCount(3)
        // expects show_n_results with 3.
        val label = if (n == 1) screen.getString(R.string.show_one_result) else screen.getString(R.string.show_n_results).format(n)
        // If the label never matches, awaitUntil throws IllegalStateException and the assert then
        // reports the label actually shown.
        try { awaitUntil(5) { label(R.id.button_show_results) == label } }
        catch (e: IllegalStateException) { assertEquals(label, label(R.id.button_show_results)) }
    }

    @Test
    fun homeButtonOpensTheAdvancedScreenInHomeMode() {
        val main = start(MainActivity::class.java)
        answerLocationRequest(main, false)
        main.findViewById<View>(R.id.button_filtri_avanzati).performClick()
        val request = shadowOf(main).nextStartedActivityForResult.intent
        assertEquals(AdvancedSearchFiltersActivity::class.java.name, request.component?.className)
        screen = start(AdvancedSearchFiltersActivity::class.java, request)
        // The screen opened from the home button takes home mode from its intent, and home mode
        // titles the menu item clear.
        assertEquals(SearchScreenMode.home, screen.parent)
        assertEquals(screen.getString(R.string.clear), shadowOf(screen).optionsMenu.findItem(R.id.action_clear).title)
    }

    @Test
    fun everyFilterIsSetCountedAndShown() {
        open(SearchScreenMode.home)
        screen.findViewById<View>(R.id.button_choose_typologies).performClick()
        // With no category picked, the typology button gives a dialog titled category_not_selected
        // instead of a list.
        assertEquals(screen.getString(R.string.category_not_selected), ShadowDialog.getLatestDialog().findViewById<android.widget.TextView>(androidx.appcompat.R.id.alertTitle).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        screen.finish()

        // The typology is picked on the home screen, which then opens this one.
        val main = start(MainActivity::class.java)
        answerLocationRequest(main, false)
        // Picking a residential typology on the home screen lets the advanced screen's typology
        // button open a list.
        main.findViewById<RecyclerView>(R.id.recyclerView_typology).row("Immobile residenziale").performClick()
        main.findViewById<View>(R.id.button_filtri_avanzati).performClick()
        screen = start(AdvancedSearchFiltersActivity::class.java, shadowOf(main).nextStartedActivityForResult.intent)
        close(main)
        answerLocationRequest(screen, false)
        choose(R.id.button_choose_typologies, "Villa")
        awaitUntil { "Villa" in Screens.texts(screen.findViewById<LinearLayout>(R.id.typologies_container)) }
        assertTrue(SearchSingletons.searchParameters.idCategorie.contentEquals(longArrayOf(2)))

        choose(R.id.sale_type_layout, "Vendita con incanto")
        assertEquals(2L, SearchSingletons.searchParameters.idTipologiaVendita)
        assertEquals("Vendita con incanto", label(R.id.sale_type))
        choose(R.id.sale_mode_layout, "Telematica asincrona")
        assertEquals("Telematica asincrona", label(R.id.sale_mode))
        choose(R.id.publication_number_layout, "Edizione 102")
        assertEquals("102", SearchSingletons.searchParameters.idPubblicazione)
        choose(R.id.procedure_type_layout, "Fallimento")
        assertEquals("Fallimento", label(R.id.procedure_type))
        choose(R.id.court_layout, "Milano", filter = "Milano")
        assertEquals(2L, SearchSingletons.searchParameters.idTribunale)
        assertEquals("Milano", label(R.id.court_code))

        screen.findViewById<View>(R.id.sale_mode_layout).performClick()
        settle()
        assertNull("a set value clears on tap", SearchSingletons.searchParameters.idModalitaVendita)
        assertEquals("", label(R.id.sale_mode))
        screen.findViewById<View>(R.id.publication_number_layout).performClick()
        settle()
        screen.findViewById<View>(R.id.procedure_type_layout).performClick()
        settle()
        // Publication and procedure type are cleared by the same tap; a cleared row shows the
        // right-arrow icon again.
        assertEquals(R.drawable.ic_right, shadowOf(screen.findViewById<ImageView>(R.id.procedure_type_icon).drawable).createdFromResId)

        screen.findViewById<View>(R.id.date_sale_from_layout).performClick()
        pickDate(2001, 0, 15)
        // Dates are stored as year-month-day strings, while the label shows them in its own
        // format.
        assertEquals("2001-01-15", SearchSingletons.searchParameters.dataVenditaDa)
        assertTrue(label(R.id.date_sale_from).isNotEmpty())
        screen.findViewById<View>(R.id.date_sale_to_layout).performClick()
        pickDate(2098, 11, 31)
        assertEquals("2098-12-31", SearchSingletons.searchParameters.dataVenditaA)

        screen.findViewById<Switch>(R.id.telematic_auctions).isChecked = true
        settle()
        assertEquals(true, SearchSingletons.searchParameters.telematica)
        type(R.id.judge, "Bianchi")
        assertEquals("Bianchi", SearchSingletons.searchParameters.giudice)
        type(R.id.professional, "Verdi")
        assertEquals("Verdi", SearchSingletons.searchParameters.professionista)
        // Emptying judge and professional and turning the telematic switch off again keeps them
        // out of the final count.
        type(R.id.judge, "")
        type(R.id.professional, "")
        screen.findViewById<Switch>(R.id.telematic_auctions).isChecked = false
        settle()

        screen.findViewById<View>(R.id.procedure_year).performClick()
        val years = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        // Item 0 of the year list is the current year.
        years.performItemClick(null, 0, 0)
        settle()
        assertEquals(java.util.Calendar.getInstance().get(java.util.Calendar.YEAR).toLong(), SearchSingletons.searchParameters.annoProcedura)
        screen.findViewById<com.google.android.material.textfield.TextInputLayout>(R.id.til_procedure_year).let {
            // The field's end icon clears the chosen year.
            it.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).performClick()
        }
        assertNull(SearchSingletons.searchParameters.annoProcedura)

        // The three villas are sold with an auction, none of them in Milan.
        try { awaitUntil(5) { label(R.id.button_show_results) == screen.getString(R.string.no_results) } }
        catch (e: IllegalStateException) { assertEquals(screen.getString(R.string.no_results), label(R.id.button_show_results)) }
        // Tapping the court row clears Milano, which leaves the three villas sold by auction.
        screen.findViewById<View>(R.id.court_layout).performClick()
        assertCount(3)

        // Show results finishes with RESULT_OK and leaves the three matches in searchResults.
        screen.findViewById<View>(R.id.button_show_results).performClick()
        awaitUntil { screen.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(screen).resultCode)
        assertEquals(3, SearchSingletons.searchResults.value!!.size)
    }

    @Test
    fun codesOrderingAndClearOnTheHomeMode() {
        open(SearchScreenMode.home)
        type(R.id.auction_code, "5001")
        assertEquals(5001L, SearchSingletons.searchParameters.codiceAsta)
        // The procedure number keeps the auction code already entered, and together they match one
        // lot.
        type(R.id.procedure_number, "100")
        assertEquals("100", SearchSingletons.searchParameters.numeroProcedura)
        assertEquals("the procedure number leaves the auction code", "5001", label(R.id.auction_code))
        assertCount(1)

        type(R.id.auction_code, "abc")
        // A code that is not a number shows invalid_parameter in a snackbar and drops the code.
        awaitUntil { screen.getString(R.string.invalid_parameter) in screen.snackbars() }
        assertNull("the emptied field filters on no code", SearchSingletons.searchParameters.codiceAsta)
        type(R.id.auction_code, "5001")
        // Moving focus away after the field is emptied is the other path that commits an edit,
        // besides done.
        screen.findViewById<View>(R.id.auction_code).requestFocus()
        screen.findViewById<TextInputEditText>(R.id.auction_code).setText("")
        screen.findViewById<View>(R.id.procedure_number).requestFocus()
        settle()
        assertNull("a deleted code filters no more", SearchSingletons.searchParameters.codiceAsta)
        type(R.id.auction_code, "5001")

        screen.findViewById<View>(R.id.button_ordering).performClick()
        val request = shadowOf(screen).nextStartedActivityForResult.intent
        assertEquals(OrderingChoiceActivity::class.java.name, request.component?.className)
        val choice = start(OrderingChoiceActivity::class.java, request)
        choice.findViewById<RecyclerView>(R.id.recycler_view).row(Order.PREZZO_DECRESCENTE.message).performClick()
        shadowOf(screen).receiveResult(request, shadowOf(choice).resultCode, shadowOf(choice).resultIntent)
        assertEquals(Order.PREZZO_DECRESCENTE.id, SearchSingletons.searchParameters.orderBy)
        assertEquals(Order.PREZZO_DECRESCENTE.message, label(R.id.button_ordering))

        // Clear in home mode empties the codes but keeps the genre IMMOBILI; with nothing left,
        // the button asks for at least one parameter.
        shadowOf(screen).optionsMenu.performIdentifierAction(R.id.action_clear, 0)
        val p = SearchSingletons.searchParameters
        assertNull(p.codiceAsta)
        assertNull(p.numeroProcedura)
        assertEquals("IMMOBILI", p.genere)
        assertEquals("", label(R.id.auction_code))
        assertEquals(screen.getString(R.string.insert_at_least_a_parameter), label(R.id.button_show_results))
    }

    @Test
    fun resultsModeRestoresTheSearchItWasOpenedWith() {
        // The parameters set before opening are the search that results mode restores.
        SearchSingletons.searchParameters = SearchParameters(genere = "IMMOBILI", idTipologie = longArrayOf(1), dataVenditaDa = "2026-03-07")
        open(SearchScreenMode.results)
        assertEquals(screen.getString(R.string.restore), shadowOf(screen).optionsMenu.findItem(R.id.action_clear).title)
        assertTrue("the stored sale date is shown", label(R.id.date_sale_from).isNotEmpty())

        choose(R.id.sale_type_layout, "Asta pubblica")
        // Tapping a sale-date row that holds a date clears it.
        screen.findViewById<View>(R.id.date_sale_from_layout).performClick()
        assertEquals(3L, SearchSingletons.searchParameters.idTipologiaVendita)
        assertNull(SearchSingletons.searchParameters.dataVenditaDa)

        // In results mode the same menu item, titled restore, puts back the opened search: the
        // sale type goes and the date returns.
        shadowOf(screen).optionsMenu.performIdentifierAction(R.id.action_clear, 0)
        assertNull(SearchSingletons.searchParameters.idTipologiaVendita)
        assertEquals("2026-03-07", SearchSingletons.searchParameters.dataVenditaDa)
        assertEquals("", label(R.id.sale_type))
        assertTrue(label(R.id.date_sale_from).isNotEmpty())

        choose(R.id.sale_type_layout, "Asta pubblica")
        shadowOf(screen).optionsMenu.performIdentifierAction(R.id.action_clear, 0)
        // The opened search is kept, so a second restore again drops the newly chosen sale type.
        assertNull("a second restore gives the search it was opened with", SearchSingletons.searchParameters.idTipologiaVendita)

        // Back without showing results ends with RESULT_CANCELED.
        screen.onBackPressed()
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).resultCode)
    }
}
