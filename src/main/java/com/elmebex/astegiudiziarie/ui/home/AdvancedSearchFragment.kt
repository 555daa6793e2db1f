/*
 * Builds the advanced search filter screen: every control reads from and writes to
 * searchViewModel.searchParameters, and most changes end in refreshResults so the count follows
 * the filters. On view creation the shared parameters are swapped for a copy, while the
 * searchParameters field keeps the object found at construction; the options menu restores that
 * object in results mode or resets to the genre alone in home mode. Choice rows open
 * GeneralSimpleItemChoiceActivity through launchers registered in onCreateView, and once a value
 * is set a second tap clears it, with the row icon showing which of the two a tap will do. Typed
 * fields commit on the IME action or on focus loss, and the show-results button runs searchCurrent
 * and closes the host activity with RESULT_OK on success.
 */
package com.elmebex.astegiudiziarie.ui.home

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.CategoriaBeneHelper
import com.elmebex.astegiudiziarie.comms.helper.ModalitaVenditaHelper
import com.elmebex.astegiudiziarie.comms.helper.NumeroPubblicazioneHelper
import com.elmebex.astegiudiziarie.comms.helper.TipoVenditaHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaProceduraHelper
import com.elmebex.astegiudiziarie.comms.helper.TribunaleHelper
import com.elmebex.astegiudiziarie.comms.model.CategoriaBene
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.comms.model.Order
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import com.elmebex.astegiudiziarie.ui.zoom.GeneralSimpleItemChoiceActivity
import com.elmebex.astegiudiziarie.ui.zoom.OrderingChoiceActivity
import constants.ExtraKeys
import dialogs.DatePickerDialog
import com.elmebex.astegiudiziarie.utils.formatDate
import app.search.SearchSingletons.searchViewModel
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

/**
 * Extends SearchFiltersFragment by overriding setupClickListeners, setupAddressFields and
 * restoreSearchData; the first two call super before adding their own work, restoreSearchData does
 * not.
 */
class AdvancedSearchFragment : SearchFiltersFragment() {
    /**
     * Chooses what the options menu item does: in results it restores the parameters held at
     * construction, in home it resets everything but the genre.
     */
    enum class SearchScreenMode {
        home, results
    }

    /**
     * Captured once, when the fragment is constructed, from whatever object searchViewModel held
     * then. Because onViewCreated hands the view model a copy, edits made on this screen go to the
     * copy and this reference stays as the snapshot used by the restore action.
     */
    val searchParameters: SearchParameters = searchViewModel.searchParameters
    /**
     * Read only by onCreateOptionsMenu and its click handler; the default home makes the menu item
     * clear the filters.
     */
    var mode: SearchScreenMode = SearchScreenMode.home

    /**
     * Adds the placeholder row shown when no category is selected. It reuses the category cell
     * layout with its icon and checkmark hidden, so only the label shows and the row offers no
     * remove action.
     */
    private fun addAllTypologiesCell() {
        val inflater =
            LayoutInflater.from(OIApplication.context)
        val layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Inflated without a parent, so the MATCH_PARENT width and WRAP_CONTENT height passed to
        // addView below decide its size.
        val cell =
            inflater.inflate(R.layout.cell_categoria_bene, null, false)
        val image: ImageView = cell.findViewById(R.id.image)
        image.visibility = View.GONE
        val label: TextView = cell.findViewById(R.id.label)
        label.text = getString(R.string.all_typologies)
        label.setTextColor(Color.BLACK)
        val checkmark: ImageView = cell.findViewById(R.id.checkmark)
        checkmark.visibility = View.GONE
        // When the fragment has no view this does nothing and the cell is dropped.
        view?.findViewById<LinearLayout>(R.id.typologies_container)?.addView(cell, layoutParams)
    }

    /**
     * Shows the stored professional name; a null value empties the field.
     */
    private fun fillProfessionField() {
        val field: TextInputEditText? = view?.findViewById(R.id.professional)
        field?.setText(searchViewModel.searchParameters.professionista)
    }

    /**
     * Either restores the snapshot (reload true) or clears every filter except the genre (reload
     * false), then redraws all fields and returns the show-results button to its disabled, grey
     * state. The genre is read before the reset so it survives it, and genere must name a GENDER
     * constant or the !! below throws. The reset branch is the only place in this class that sets
     * skipRefresh to true.
     */
    private fun updateGenderFilters(reload: Boolean) {
        val gender = TipologiaBene.GENDER.getByName(searchViewModel.searchParameters.genere)
        if (reload) {
            skipRefresh = false
            // A copy, as in onViewCreated, so later edits leave the snapshot for the next restore.
            searchViewModel.searchParameters = searchParameters.copy()
        } else {
            skipRefresh = true
            // The reset drops the genre along with everything else, so the saved gender is written
            // back right after.
            searchViewModel.resetSearchParameters()
        }
        searchViewModel.searchParameters.genere = gender!!.name
        // tipoRicerca is the 1-based position of the genre in GENDER: the first declared constant
        // gives 1, the second gives 2.
        searchViewModel.searchParameters.tipoRicerca = gender.ordinal + 1
        // Redraws every field from the parameters just set; the gender-specific block below then
        // clears the text of whichever input it shows.
        setupAddressFields()
        loadPriceSliders()
        // IMMOBILI shows the address input and hides the description; MOBILI, IMMATERIALI and
        // AZIENDE do the reverse. Only the input that becomes visible has its text cleared, and
        // any other GENDER value leaves visibility as it is.
        when (gender) {
            TipologiaBene.GENDER.IMMOBILI -> {
                view?.findViewById<TextInputLayout>(R.id.til_address)?.visibility = View.VISIBLE
                view?.findViewById<TextInputEditText>(R.id.address)?.text = null
                view?.findViewById<TextInputLayout>(R.id.til_description)?.visibility = View.GONE
            }

            TipologiaBene.GENDER.MOBILI,  TipologiaBene.GENDER.IMMATERIALI,  TipologiaBene.GENDER.AZIENDE -> {
                view?.findViewById<TextInputLayout>(R.id.til_address)?.visibility = View.GONE
                view?.findViewById<TextInputLayout>(R.id.til_description)?.visibility = View.VISIBLE
                view?.findViewById<TextInputEditText>(R.id.description)?.text = null
            }

            else -> {}
        }
        // Blanks the count and disables the button with the prompt text, so no count from before
        // the change stays on screen.
        view?.findViewById<TextView>(R.id.too_many_results_text_view)?.text = ""
        view?.findViewById<AppCompatButton>(R.id.button_show_results)?.text = getString(R.string.insert_at_least_a_parameter)
        view?.findViewById<AppCompatButton>(R.id.button_show_results)?.setBackgroundResource(R.drawable.round_button_ripple_light_grey)
        view?.findViewById<AppCompatButton>(R.id.button_show_results)?.isEnabled = false

    }

    /**
     * Shows the chosen publication number by looking its id up in NumeroPubblicazioneHelper.items.
     * The icon tells what the row's click handler will do: the delete icon means a value is set
     * and a tap clears it, the arrow means a tap opens the chooser. An id not found among the
     * items keeps the arrow and leaves the label text as it was.
     */
    private fun refreshPublicationNumber() {
        val idPubblicazione =  searchViewModel.searchParameters.idPubblicazione
        if (idPubblicazione != null) {
            val label: TextView? = view?.findViewById(R.id.publication_number)
            val item = NumeroPubblicazioneHelper.items.firstOrNull {  it.id == idPubblicazione }
            if (item != null) {
                label?.text = item.descrizione
                view?.findViewById<ImageView>(R.id.publication_number_icon)
                    ?.setImageResource(R.drawable.ic_outline_delete_24)
            } else {
                view?.findViewById<ImageView>(R.id.publication_number_icon)
                    ?.setImageResource(R.drawable.ic_right)
            }
        } else {
            val label: TextView? = view?.findViewById(R.id.publication_number)
            label?.text = ""
            view?.findViewById<ImageView>(R.id.publication_number_icon)
                ?.setImageResource(R.drawable.ic_right)
        }
    }

    /**
     * Shows dataVenditaDa and returns it as a Calendar for preselecting the date picker, or null
     * when unset. The stored value must be in yyyy-MM-dd form; a string SimpleDateFormat cannot
     * parse makes parse throw ParseException, which is not caught here. With a date set only the
     * label changes; the delete icon is set by the picker callback in setupClickListeners.
     */
    private fun refreshDateSaleFrom(): Calendar? {
        val dateString = searchViewModel.searchParameters.dataVenditaDa
        val dateFrom = if (dateString == null) {
            null
        } else {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val date = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
            // Parsed in the default time zone, so the Calendar holds local midnight of that day.
            date.timeInMillis = format.parse(dateString).time
            val label: TextView? = view?.findViewById(R.id.date_sale_from)

            // The label gets the formatDate rendering, not the raw stored string.
            val finalDateString = formatDate(DateUtils(), dateString)
            label?.text = finalDateString
            date
        }
        if (dateString == null) {
            val label: TextView? = view?.findViewById(R.id.date_sale_from)
            label?.text = ""
            view?.findViewById<ImageView>(R.id.date_sale_from_icon)
                ?.setImageResource(R.drawable.ic_right)
        }
        return dateFrom
    }

    /**
     * Mirror of refreshDateSaleFrom for dataVenditaA and the date_sale_to views, with the same
     * format rule, label handling and return value.
     */
    private fun refreshDateSaleTo(): Calendar? {
        val dateString = searchViewModel.searchParameters.dataVenditaA
        val dateTo = if (dateString == null) {
            null
        } else {
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            val date = Calendar.getInstance(TimeZone.getDefault(), Locale.getDefault())
            date.timeInMillis = format.parse(dateString).time
            val finalDateString = formatDate(DateUtils(), dateString)
            val label: TextView? = view?.findViewById(R.id.date_sale_to)
            label?.text = finalDateString
            date
        }
        if (dateString == null) {
            val label: TextView? = view?.findViewById(R.id.date_sale_to)
            label?.text = ""
            view?.findViewById<ImageView>(R.id.date_sale_to_icon)
                ?.setImageResource(R.drawable.ic_right)
        }
        return dateTo
    }


    /**
     * Fetches the typologies of a genre through TipologiaBeneHelper, hands them to typologyAdapter
     * and calls loadPriceSliders inside the callback, so the sliders load only after the adapter
     * holds the new list.
     */
    private fun loadTypologies(gender: TipologiaBene.GENDER) {
        TipologiaBeneHelper.getTipologie(gender) { types ->
            typologyAdapter.items = types
            // The whole list is replaced, so every row is rebound.
            typologyAdapter.notifyDataSetChanged()
            loadPriceSliders()
        }
    }

    /**
     * Same lookup as refreshPublicationNumber, matched by ID in ModalitaVenditaHelper.items, with
     * the same icon and label rules.
     */
    private fun refreshSaleMode() {
        val idModalitàVendita =  searchViewModel.searchParameters.idModalitaVendita
        if (idModalitàVendita != null) {
            val label: TextView? = view?.findViewById(R.id.sale_mode)
            val item = ModalitaVenditaHelper.items.firstOrNull {  it.ID == idModalitàVendita }
            if (item != null) {
                label?.text = item.Descrizione
                view?.findViewById<ImageView>(R.id.sale_mode_icon)
                    ?.setImageResource(R.drawable.ic_outline_delete_24)
            } else {
                view?.findViewById<ImageView>(R.id.sale_mode_icon)
                    ?.setImageResource(R.drawable.ic_right)
            }
        } else {
            val label: TextView? = view?.findViewById(R.id.sale_mode)
            label?.text = ""
            view?.findViewById<ImageView>(R.id.sale_mode_icon)
                ?.setImageResource(R.drawable.ic_right)
        }
    }

    /**
     * Same pattern for the sale type, matched by ID in TipoVenditaHelper.items.
     */
    private fun refreshSaleType() {
        val idTipologiaVendita =  searchViewModel.searchParameters.idTipologiaVendita
        if (idTipologiaVendita != null) {
            val label: TextView? = view?.findViewById(R.id.sale_type)
            val item = TipoVenditaHelper.items.firstOrNull {  it.ID == idTipologiaVendita }
            if (item != null) {
                label?.text = item.Descrizione
                view?.findViewById<ImageView>(R.id.sale_type_icon)
                    ?.setImageResource(R.drawable.ic_outline_delete_24)
            } else {
                view?.findViewById<ImageView>(R.id.sale_type_icon)
                    ?.setImageResource(R.drawable.ic_right)
            }
        } else {
            val label: TextView? = view?.findViewById(R.id.sale_type)
            label?.text = ""
            view?.findViewById<ImageView>(R.id.sale_type_icon)
                ?.setImageResource(R.drawable.ic_right)
        }
    }

    /**
     * Sets all six filter switches from the parameters. Setting isChecked fires any change
     * listener that setupClickListeners has installed whenever the state actually flips, and that
     * listener writes the same value back and calls refreshResults.
     */
    private fun refreshSwitches() {
        refreshBannedSwitch()
        refreshTelematicSwitch()
        refreshPictureSwitch()
        refreshPlanimetrySwitch()
        refreshVirtualTourSwitch()
        refreshHiresVideoSwitch()

    }

    /**
     * A null telematica shows as unchecked, the same as false; the other switch helpers below
     * follow this rule.
     */
    private fun refreshTelematicSwitch() {
        val switch: Switch? = view?.findViewById(R.id.telematic_auctions)
        switch?.isChecked = searchViewModel.searchParameters.telematica ?: false
    }


    private fun refreshHiresVideoSwitch() {
        val switch: Switch? = view?.findViewById(R.id.with_hires_video)
        switch?.isChecked = searchViewModel.searchParameters.hasVideo ?: false
    }


    private fun refreshPictureSwitch() {
        val switch: Switch? = view?.findViewById(R.id.with_picture)
        switch?.isChecked = searchViewModel.searchParameters.hasFoto ?: false
    }

    private fun refreshPlanimetrySwitch() {
        val switch: Switch? = view?.findViewById(R.id.with_planimetry)
        switch?.isChecked = searchViewModel.searchParameters.hasPlanimetrie ?: false
    }

    private fun refreshVirtualTourSwitch() {
        val switch: Switch? = view?.findViewById(R.id.with_virtual_tour)
        switch?.isChecked = searchViewModel.searchParameters.hasVirtualTour ?: false
    }

    private fun refreshBannedSwitch() {
        val switch: Switch? = view?.findViewById(R.id.banned_auctions)
        switch?.isChecked = searchViewModel.searchParameters.bandita ?: false
    }

    /**
     * A null numeroProcedura empties the field.
     */
    private fun refreshProcedureNumber() {
        val et = view?.findViewById<TextInputEditText>(R.id.procedure_number)
        et?.setText(searchViewModel.searchParameters.numeroProcedura)
    }


    /**
     * codiceAsta is shown as its decimal text; null clears the field.
     */
    private fun refreshAuctionCode() {
        val code = searchViewModel.searchParameters.codiceAsta
        view?.findViewById<EditText>(R.id.auction_code)
            ?.setText(code?.toString())
    }

    /**
     * Court row: matched by idTribunale in TribunaleHelper.items, with the same icon and label
     * rules as the publication number.
     */
    private fun refreshCourt() {
        val idTribunale =  searchViewModel.searchParameters.idTribunale
        if (idTribunale != null) {
            val label: TextView? = view?.findViewById(R.id.court_code)
            val item = TribunaleHelper.items.firstOrNull {  it.idTribunale == idTribunale }
            if (item != null) {
                label?.text = item.descrizione
                view?.findViewById<ImageView>(R.id.court_icon)
                    ?.setImageResource(R.drawable.ic_outline_delete_24)
            } else {
                view?.findViewById<ImageView>(R.id.court_icon)
                    ?.setImageResource(R.drawable.ic_right)
            }
        } else {
            val label: TextView? = view?.findViewById(R.id.court_code)
            label?.text = ""
            view?.findViewById<ImageView>(R.id.court_icon)
                ?.setImageResource(R.drawable.ic_right)
        }
    }

    /**
     * A null giudice empties the field.
     */
    private fun refreshJudge() {
        val field: TextInputEditText? = view?.findViewById(R.id.judge)
        field?.setText(searchViewModel.searchParameters.giudice)
    }


    /**
     * Procedure type row, matched by id in TipologiaProceduraHelper.items, with the same icon
     * rules as the other choice rows.
     */
    private fun refreshProcedureType() {
        val idTipologiaProcedura =  searchViewModel.searchParameters.idTipologiaProcedura
        if (idTipologiaProcedura != null) {
            val label: TextView? = view?.findViewById(R.id.procedure_type)
            val item = TipologiaProceduraHelper.items.firstOrNull {  it.id == idTipologiaProcedura }
            if (item != null) {
                label?.text = item.descrizione
                view?.findViewById<ImageView>(R.id.procedure_type_icon)
                    ?.setImageResource(R.drawable.ic_outline_delete_24)
            } else {
                view?.findViewById<ImageView>(R.id.procedure_type_icon)
                    ?.setImageResource(R.drawable.ic_right)
            }
        } else {
            val label: TextView? = view?.findViewById(R.id.procedure_type)
            label?.text = ""
            view?.findViewById<ImageView>(R.id.procedure_type_icon)
                ?.setImageResource(R.drawable.ic_right)
        }
    }



    /**
     * Shows annoProcedura as plain digits, or empties the field when it is null.
     */
    private fun refreshProcedureYear() {
        val annoProcedura = searchViewModel.searchParameters.annoProcedura
        if (annoProcedura != null) {
            val field: EditText? = view?.findViewById(R.id.procedure_year)
            field?.setText(annoProcedura.toString())
        } else {
            val field: EditText? = view?.findViewById(R.id.procedure_year)
            field?.setText(null)
        }
    }


    // Adds a removable cell for every loaded category that is among the selected ones
    private class CategoryLoadCallback(private val inflater: LayoutInflater, private val fragment: AdvancedSearchFragment, private val params: LinearLayout.LayoutParams): Function2<Array<CategoriaBene>, ResponseError?, Unit> {

        /**
         * Called when the instance is invoked as a two-argument function, which is how
         * getCategoriaBene receives it; it forwards to onCategoriesLoaded.
         */
        override fun invoke(categories: Array<CategoriaBene>, responseError: ResponseError?) {
            onCategoriesLoaded(categories, responseError)
        }

        /**
         * Receives the categories of a typology and adds a cell only for those whose id is in
         * idCategorie, each with a delete icon that removes it. Every idCategoriaBene must be
         * non-null or the !! throws. On a response error nothing is added, so the container that
         * refreshTypologies cleared stays empty.
         */
        private fun onCategoriesLoaded(
            categories: Array<CategoriaBene>,
            responseError: ResponseError?
        ) {
            if (responseError == null) {
                for (item in categories) {
                    if (item.idCategoriaBene!! in searchViewModel.searchParameters.idCategorie) {
                        val cell =
                            inflater.inflate(R.layout.cell_categoria_bene, null, false)
                        // getIcon may return null, and then the image is left as inflated.
                        val drawableRes = item.getIcon(fragment.requireActivity())
                        val image: ImageView = cell.findViewById(R.id.image)
                        if (drawableRes != null) {
                            image.setImageResource(drawableRes.toInt())
                        }
                        cell.layoutParams = params
                        val label: TextView = cell.findViewById(R.id.label)
                        label.text = item.descrizione
                        val checkmark: ImageView = cell.findViewById(R.id.checkmark)
                        checkmark.setImageResource(R.drawable.ic_outline_delete_24)
                        cell.tag = item
                        checkmark.setOnClickListener {
                            // Rebuilds the selection without this id through a HashSet, which also
                            // drops duplicates and does not keep order: [3, 5, 3] with 5 removed
                            // becomes [3].
                            val remainingIds = HashSet(searchViewModel.searchParameters.idCategorie.toList())
                            remainingIds.remove(item.idCategoriaBene)
                            searchViewModel.searchParameters.idCategorie = remainingIds.toLongArray()
                            fragment.view?.findViewById<LinearLayout>(R.id.typologies_container)?.removeView(cell)
                            // Once the last category cell goes, the placeholder row comes back so
                            // a removal never leaves the container empty.
                            if (fragment.view?.findViewById<LinearLayout>(R.id.typologies_container)?.childCount == 0) {
                                fragment.addAllTypologiesCell()
                            }
                            fragment.refreshResults()
                        }
                        // Cells are appended in the order the categories arrive, not the order of
                        // idCategorie.
                        fragment.view?.findViewById<LinearLayout>(R.id.typologies_container)
                            ?.addView(cell)
                    }
                }
            }
        }

    }



    /**
     * Redraws the category rows. Only the first id in idTipologie is used to load categories; with
     * no category or no typology selected, the placeholder row is shown instead. The selected
     * cells are added by CategoryLoadCallback when getCategoriaBene delivers the categories.
     */
    private fun refreshTypologies() {
        val parent: LinearLayout? = view?.findViewById(R.id.typologies_container)
        // Cleared first so each call starts from an empty container and no row appears twice.
        parent?.removeAllViews()
        var allItems: Boolean = false
        if (searchViewModel.searchParameters.idCategorie != null && searchViewModel.searchParameters.idCategorie?.isNotEmpty() == true) {
            val typologyId = searchViewModel.searchParameters.idTipologie.firstOrNull()
            if (typologyId != null) {
                val inflater = LayoutInflater.from(OIApplication.context)
                val layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                CategoriaBeneHelper.getCategoriaBene(typologyId, CategoryLoadCallback(inflater, this, layoutParams))
            } else {
                allItems = true
            }
        } else {
            allItems = true
        }
        if (allItems) {
            addAllTypologiesCell()
        }
    }

    /**
     * Wires the ordering button, the results button, every choice row, both date rows and the six
     * switches. Choice rows toggle: with no value a tap launches GeneralSimpleItemChoiceActivity
     * in the matching MODE, with a value a tap clears it, resets label and icon, and refreshes.
     * Most handlers set skipRefresh to false before any refresh.
     */
    override fun setupClickListeners() {
        super.setupClickListeners()

        view?.findViewById<Button>(R.id.button_ordering)?.setOnClickListener {
            orderingLauncher.launch(Intent(requireActivity(), OrderingChoiceActivity::class.java))
        }
        // genere must map to a GENDER constant here too; for anything but IMMOBILI the description
        // input replaces the address layout.
        if (TipologiaBene.GENDER.getByName(searchViewModel.searchParameters.genere)!! != TipologiaBene.GENDER.IMMOBILI) {
            view?.findViewById<TextInputLayout>(R.id.til_description)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.address_layout)?.visibility = View.GONE
        }
        // The end icon clears the description from both the field and the parameters.
        view?.findViewById<TextInputLayout>(R.id.til_description)?.setEndIconOnClickListener {
            view?.findViewById<TextInputEditText>(R.id.description)?.text = null
            searchViewModel.searchParameters.descrizione = null
            refreshResults()
        }
        view?.findViewById<AppCompatButton>(R.id.button_show_results)?.isEnabled = false
        view?.findViewById<AppCompatButton>(R.id.button_show_results)?.setOnClickListener {
            // While the search runs, the progress bar shows and the button is disabled and dimmed
            // to 0.2 alpha, so a second tap cannot start another search.
            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
            view?.findViewById<AppCompatButton>(R.id.button_show_results)?.isEnabled = false
            view?.findViewById<AppCompatButton>(R.id.button_show_results)?.alpha = 0.2f
            // On return, requestLock is released if held and the button is restored. Only a null
            // responseError closes the host activity with RESULT_OK; on an error the screen stays
            // as it is.
            searchViewModel.searchCurrent { responseError ->
                if (requestLock.isLocked) {
                    requestLock.unlock()
                }
                view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                view?.findViewById<AppCompatButton>(R.id.button_show_results)?.isEnabled = true
                view?.findViewById<AppCompatButton>(R.id.button_show_results)?.alpha = 1f
                if (responseError == null) {
                    requireActivity().setResult(Activity.RESULT_OK)
                    requireActivity().finish()

                }
            }
        }
        // Shows how many results are currently held. It falls back to 0 when searchResults holds
        // no value yet.
        view?.findViewById<TextView>(R.id.too_many_results_text_view)?.text = String.format(
            Locale.getDefault(),
            getString(R.string.show_n_results),
            searchViewModel.searchResults.value?.size
                ?: 0
        )
        view?.findViewById<TextView>(R.id.button_choose_typologies)
            ?.setOnClickListener {
                skipRefresh = false
                // Categories depend on a typology: the chooser gets the first typology id under
                // the ids key, and with none selected an alert asks for one instead.
                if (searchViewModel.searchParameters.idTipologie.isNotEmpty()) {
                    categoriesLauncher.launch(
                        Intent(
                            requireActivity(),
                            GeneralSimpleItemChoiceActivity::class.java
                        )
                            .putExtra(
                                ExtraKeys.getModeKey(),
                                GeneralSimpleItemChoiceActivity.MODE.categories
                            )
                            .putExtra(
                                ExtraKeys.getIdsKey(),
                                searchViewModel.searchParameters.idTipologie.first()
                            )
                    )
                } else {
                    val builder = AlertDialog.Builder(requireActivity())
                    builder
                        .setTitle(getString(R.string.category_not_selected))
                        .setMessage(getString(R.string.you_need_to_select_category))
                        .setPositiveButton(android.R.string.ok) { _, _ ->
                        }
                        .show()
                }
            }

        // Toggle row: with no sale type a tap opens the chooser, whose result saleTypeLauncher
        // handles; an existing one is cleared here together with its label and icon.
        view?.findViewById<LinearLayout>(R.id.sale_type_layout)?.setOnClickListener {
            skipRefresh = false
            if (searchViewModel.searchParameters.idTipologiaVendita == null) {
                saleTypeLauncher.launch(
                    Intent(
                        requireActivity(),
                        GeneralSimpleItemChoiceActivity::class.java
                    )
                        .putExtra(
                            ExtraKeys.getModeKey(),
                            GeneralSimpleItemChoiceActivity.MODE.sale_types
                        )
                )
            } else {
                view?.findViewById<TextView>(R.id.sale_type)?.text = ""
                view?.findViewById<ImageView>(R.id.sale_type_icon)
                    ?.setImageResource(R.drawable.ic_right)
                searchViewModel.searchParameters.idTipologiaVendita = null
                refreshResults()
            }
        }
        // Same toggle for the sale mode, with the result handled by saleModeLauncher.
        view?.findViewById<LinearLayout>(R.id.sale_mode_layout)?.setOnClickListener {
            skipRefresh = false
            if (searchViewModel.searchParameters.idModalitaVendita == null) {
                saleModeLauncher.launch(
                    Intent(
                        requireActivity(),
                        GeneralSimpleItemChoiceActivity::class.java
                    )
                        .putExtra(
                            ExtraKeys.getModeKey(),
                            GeneralSimpleItemChoiceActivity.MODE.sale_modes
                        )
                )
            } else {
                view?.findViewById<TextView>(R.id.sale_mode)?.text = ""
                view?.findViewById<ImageView>(R.id.sale_mode_icon)?.setImageResource(R.drawable.ic_right)
                searchViewModel.searchParameters.idModalitaVendita = null
                refreshResults()
            }
        }

        // Same toggle for the court, with the result handled by courtLauncher.
        view?.findViewById<LinearLayout>(R.id.court_layout)?.setOnClickListener {
            skipRefresh = false
            if (searchViewModel.searchParameters.idTribunale == null) {
                courtLauncher.launch(
                    Intent(
                        requireActivity(),
                        GeneralSimpleItemChoiceActivity::class.java
                    )
                        .putExtra(
                            ExtraKeys.getModeKey(),
                            GeneralSimpleItemChoiceActivity.MODE.court
                        )
                )
            } else {
                view?.findViewById<TextView>(R.id.court_code)?.text = ""
                view?.findViewById<ImageView>(R.id.court_icon)
                    ?.setImageResource(R.drawable.ic_right)
                searchViewModel.searchParameters.idTribunale = null
                refreshResults()
            }
        }
        // Same toggle for the publication number, with the result handled by
        // publicationNumberLauncher.
        view?.findViewById<LinearLayout>(R.id.publication_number_layout)?.setOnClickListener {
            skipRefresh = false
            if (searchViewModel.searchParameters.idPubblicazione == null) {
                publicationNumberLauncher.launch(
                    Intent(
                        requireActivity(),
                        GeneralSimpleItemChoiceActivity::class.java
                    )
                        .putExtra(
                            ExtraKeys.getModeKey(),
                            GeneralSimpleItemChoiceActivity.MODE.publication_number
                        )
                )
            } else {
                view?.findViewById<TextView>(R.id.publication_number)?.text = ""
                view?.findViewById<ImageView>(R.id.publication_number_icon)
                    ?.setImageResource(R.drawable.ic_right)
                searchViewModel.searchParameters.idPubblicazione = null
                refreshResults()
            }
        }
        // Same toggle for the procedure type, with the result handled by procedureTypeLauncher.
        view?.findViewById<LinearLayout>(R.id.procedure_type_layout)?.setOnClickListener {
            skipRefresh = false
            if (searchViewModel.searchParameters.idTipologiaProcedura == null) {
                procedureTypeLauncher.launch(
                    Intent(
                        requireActivity(),
                        GeneralSimpleItemChoiceActivity::class.java
                    )
                        .putExtra(
                            ExtraKeys.getModeKey(),
                            GeneralSimpleItemChoiceActivity.MODE.procedure_types
                        )
                )
            } else {
                view?.findViewById<TextView>(R.id.procedure_type)?.text = ""
                view?.findViewById<ImageView>(R.id.procedure_type_icon)
                    ?.setImageResource(R.drawable.ic_right)
                searchViewModel.searchParameters.idTipologiaProcedura = null
                refreshResults()
            }
        }


        // Date toggle: this branch runs only when dataVenditaDa is null, so refreshDateSaleFrom
        // clears the label and returns null, and the picker opens with no preselected day.
        view?.findViewById<LinearLayout>(R.id.date_sale_from_layout)?.setOnClickListener {
            skipRefresh = false
            if (searchViewModel.searchParameters.dataVenditaDa == null) {
                val dateFrom = refreshDateSaleFrom()
                DatePickerDialog.newInstance(
                    requireActivity() as AppCompatActivity,
                    dateFrom,
                    null,
                    null,
                    {
                        // %tY-%tm-%td writes a year of at least four digits and a zero-padded
                        // month and day, so month 3 day 5 ends in -03-05; this matches the
                        // yyyy-MM-dd pattern refreshDateSaleFrom parses back.
                        searchViewModel.searchParameters.dataVenditaDa = "%tY-%tm-%td".format(it, it, it)
                        view?.findViewById<TextView>(R.id.date_sale_from)?.text = formatDate(DateUtils(), searchViewModel.searchParameters.dataVenditaDa!!)
                        view?.findViewById<ImageView>(R.id.date_sale_from_icon)?.setImageResource(R.drawable.ic_outline_delete_24)
                        refreshResults()
                    }
                ).show(requireActivity().supportFragmentManager, DatePickerDialog::class.java.simpleName)
            } else {
                view?.findViewById<TextView>(R.id.date_sale_from)?.text = ""
                view?.findViewById<ImageView>(R.id.date_sale_from_icon)
                    ?.setImageResource(R.drawable.ic_right)
                searchViewModel.searchParameters.dataVenditaDa = null
                refreshResults()
            }
        }
        // Same toggle for the end date; refreshDateSaleTo likewise returns null on the opening
        // branch, and the callback stores the date in the same yyyy-MM-dd form.
        view?.findViewById<LinearLayout>(R.id.date_sale_to_layout)?.setOnClickListener {
            skipRefresh = false
            if (searchViewModel.searchParameters.dataVenditaA == null) {
                val dateTo = refreshDateSaleTo()
                DatePickerDialog.newInstance(
                    activity as AppCompatActivity,
                    dateTo,
                    null,
                    null,
                    { date ->
                        searchViewModel.searchParameters.dataVenditaA = "%tY-%tm-%td".format(date, date, date)
                        view?.findViewById<TextView>(R.id.date_sale_to)?.text = formatDate(DateUtils(), searchViewModel.searchParameters.dataVenditaA!!)
                        view?.findViewById<ImageView>(R.id.date_sale_to_icon)?.setImageResource(R.drawable.ic_outline_delete_24)
                        refreshResults()
                    }
                ).show(requireActivity().supportFragmentManager.beginTransaction(), DatePickerDialog::class.java.simpleName)
            } else {
                view?.findViewById<TextView>(R.id.date_sale_to)?.text = ""
                view?.findViewById<ImageView>(R.id.date_sale_to_icon)
                    ?.setImageResource(R.drawable.ic_right)
                searchViewModel.searchParameters.dataVenditaA = null
                refreshResults()
            }
        }


        // Each switch writes its flag straight into the parameters and refreshes; these listeners
        // write only true or false, never null.
        view?.findViewById<Switch>(R.id.banned_auctions)?.setOnCheckedChangeListener { buttonView, isChecked ->
            skipRefresh = false
            searchViewModel.searchParameters.bandita = isChecked
            refreshResults()
        }

        view?.findViewById<Switch>(R.id.telematic_auctions)?.setOnCheckedChangeListener { buttonView, isChecked ->
            skipRefresh = false
            searchViewModel.searchParameters.telematica = isChecked
            refreshResults()
        }

        view?.findViewById<Switch>(R.id.with_picture)?.setOnCheckedChangeListener { buttonView, isChecked ->
            skipRefresh = false
            searchViewModel.searchParameters.hasFoto = isChecked
            refreshResults()
        }

        view?.findViewById<Switch>(R.id.with_planimetry)?.setOnCheckedChangeListener { buttonView, isChecked ->
            skipRefresh = false
            searchViewModel.searchParameters.hasPlanimetrie = isChecked
            refreshResults()
        }

        view?.findViewById<Switch>(R.id.with_virtual_tour)?.setOnCheckedChangeListener { buttonView, isChecked ->
            skipRefresh = false
            searchViewModel.searchParameters.hasVirtualTour = isChecked
            refreshResults()
        }

        view?.findViewById<Switch>(R.id.with_hires_video)?.setOnCheckedChangeListener { buttonView, isChecked ->
            skipRefresh = false
            searchViewModel.searchParameters.hasVideo = isChecked
            refreshResults()
        }

    }



    /**
     * Besides the base fields, redraws every advanced filter from searchViewModel.searchParameters
     * and installs the commit listeners for the typed fields. Each typed field commits in two
     * ways, the IME action and focus loss, and both paths write the parameter and call
     * refreshResults.
     */
    override fun setupAddressFields() {
        super.setupAddressFields()
        refreshTypologies()
        refreshSaleType()
        refreshSaleMode()
        refreshPublicationNumber()
        refreshDateSaleFrom()
        refreshDateSaleTo()
        refreshAuctionCode()
        refreshProcedureType()
        refreshProcedureNumber()
        refreshProcedureYear()
        refreshCourt()
        refreshJudge()
        fillProfessionField()
        refreshSwitches()

        // Enter must produce a whole number that fits in a Long. Anything else, including empty
        // text, throws and ends in the catch, which clears the field and the code and shows a
        // snackbar.
        // Returning false leaves the IME action to its default handling.
        view?.findViewById<TextInputEditText>(R.id.auction_code)?.setOnEditorActionListener(TextView.OnEditorActionListener { v, _, _ ->
            val text = v.text
            text?.let {
                try {
                    skipRefresh = false
                    val n = it.toString().toLong()
                    searchViewModel.searchParameters.codiceAsta = n
                    refreshResults()
                } catch (ex: Exception) {
                    view?.findViewById<TextInputEditText>(R.id.auction_code)?.text = null
                    searchViewModel.searchParameters.codiceAsta = null
                    refreshResults()
                    Snackbar.make(requireView(), getString(R.string.invalid_parameter), Snackbar.LENGTH_LONG).show()
                }
            }
            false
        })
        // Leaving the field empty also fails toLong, so the snackbar appears and, as the field is
        // emptied, codiceAsta is cleared too.
        view?.findViewById<TextInputEditText>(R.id.auction_code)?.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                try {
                    skipRefresh = false
                    // When the text is null, toString gives the string "null", which also fails
                    // toLong and lands in the catch.
                    val n = view?.findViewById<TextInputEditText>(R.id.auction_code)?.text.toString().toLong()
                    searchViewModel.searchParameters.codiceAsta = n
                    refreshResults()
                } catch (ex: Exception) {
                    view?.findViewById<TextInputEditText>(R.id.auction_code)?.text = null
                    searchViewModel.searchParameters.codiceAsta = null
                    refreshResults()
                    Snackbar.make(requireView(), getString(R.string.invalid_parameter), Snackbar.LENGTH_LONG).show()
                }
            }
        })

        // Procedure number accepts any text. The IME path stores it untrimmed and the focus path
        // below trims it; empty text is stored as an empty string, not null.
        view?.findViewById<TextInputEditText>(R.id.procedure_number)?.setOnEditorActionListener(TextView.OnEditorActionListener { v, _, _ ->
            val text = v.text
            text?.let {
                try {
                    val n = it.toString()
                    skipRefresh = false
                    searchViewModel.searchParameters.numeroProcedura = n
                    refreshResults()
                } catch (ex: Exception) {
                    view?.findViewById<TextInputEditText>(R.id.procedure_number)?.text = null
                    Snackbar.make(requireView(), getString(R.string.invalid_parameter), Snackbar.LENGTH_LONG).show()
                }
            }
            false
        })
        view?.findViewById<TextInputEditText>(R.id.procedure_number)?.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                try {
                    val n = view?.findViewById<TextInputEditText>(R.id.procedure_number)?.text.toString().trim()
                    skipRefresh = false
                    searchViewModel.searchParameters.numeroProcedura = n
                    refreshResults()
                } catch (ex: Exception) {
                    view?.findViewById<TextInputEditText>(R.id.procedure_number)?.text = null
                    Snackbar.make(requireView(), getString(R.string.invalid_parameter), Snackbar.LENGTH_LONG).show()
                }
            }
        })

        // The year field is a picker, not a typing field: it is made unfocusable and clickable so
        // a tap opens the year list.
        val yearField = view?.findViewById<EditText>(R.id.procedure_year)
        yearField?.setOnClickListener {
            skipRefresh = false
            // Years from the current one back to 1955
            val years = Array<String>(Calendar.getInstance().get(Calendar.YEAR) - 1954) {
                "${Calendar.getInstance().get(Calendar.YEAR) - it}"
            }

            // With a current year Y the list has Y − 1954 entries, index 0 holding Y and the last
            // holding 1955. A preselection of -1 leaves no item checked, and indexOf also gives -1
            // when the field text is not in the list.
            val preSelected = if (view?.findViewById<TextInputEditText>(R.id.procedure_year)?.text.isNullOrEmpty()) -1 else years.indexOf(view?.findViewById<TextInputEditText>(R.id.procedure_year)?.text.toString())
            val builder = AlertDialog.Builder(requireActivity())
            builder
                .setTitle("Anno procedura")
                .setSingleChoiceItems(years, preSelected) { dialog, which ->
                    searchViewModel.searchParameters.annoProcedura = years[which].toLong()
                    view?.findViewById<TextInputEditText>(R.id.procedure_year)?.setText(years[which])
                    refreshResults()
                    // Picking an item stores it as a Long, writes the field, refreshes and closes
                    // the dialog in one step.
                    dialog.dismiss()
                }
                .show()
        }
        yearField?.isFocusable = false
        yearField?.isFocusableInTouchMode = false
        yearField?.isClickable = true

        // The end icon clears the year from both the field and the parameters.
        view?.findViewById<TextInputLayout>(R.id.til_procedure_year)?.setEndIconOnClickListener {
            view?.findViewById<TextInputEditText>(R.id.procedure_year)?.text = null
            searchViewModel.searchParameters.annoProcedura = null
            refreshResults()
        }
        view?.findViewById<TextInputEditText>(R.id.procedure_year)?.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                try {
                    skipRefresh = false
                    // Non-numeric or empty text makes toLong throw; the catch empties the field
                    // but leaves annoProcedura as it was.
                    val n = view?.findViewById<TextInputEditText>(R.id.procedure_year)?.text.toString().toLong()
                    searchViewModel.searchParameters.annoProcedura = n
                    refreshResults()
                } catch (ex: Exception) {
                    view?.findViewById<TextInputEditText>(R.id.procedure_year)?.text = null
                    Snackbar.make(requireView(), getString(R.string.invalid_parameter), Snackbar.LENGTH_LONG).show()
                }
            }
        })

        // Judge and professional follow the procedure number pattern: untrimmed on the IME action,
        // trimmed on focus loss, empty text stored as an empty string.
        view?.findViewById<TextInputEditText>(R.id.judge)?.setOnEditorActionListener(TextView.OnEditorActionListener { v, _, _ ->
            val text = v.text
            text?.let {
                try {
                    val n = it.toString()
                    skipRefresh = false
                    searchViewModel.searchParameters.giudice = n
                    refreshResults()
                } catch (ex: Exception) {
                    view?.findViewById<TextInputEditText>(R.id.judge)?.text = null
                    Snackbar.make(requireView(), getString(R.string.invalid_parameter), Snackbar.LENGTH_LONG).show()
                }
            }
            false
        })
        view?.findViewById<TextInputEditText>(R.id.judge)?.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                try {
                    val n = view?.findViewById<TextInputEditText>(R.id.judge)?.text.toString().trim()
                    skipRefresh = false
                    searchViewModel.searchParameters.giudice = n
                    refreshResults()
                } catch (ex: Exception) {
                    view?.findViewById<TextInputEditText>(R.id.judge)?.text = null
                    Snackbar.make(requireView(), getString(R.string.invalid_parameter), Snackbar.LENGTH_LONG).show()
                }
            }
        })

        view?.findViewById<TextInputEditText>(R.id.professional)?.setOnEditorActionListener(TextView.OnEditorActionListener { v, _, _ ->
            val text = v.text
            text?.let {
                try {
                    val n = it.toString()
                    skipRefresh = false
                    searchViewModel.searchParameters.professionista = n
                    refreshResults()
                } catch (ex: Exception) {
                    view?.findViewById<TextInputEditText>(R.id.professional)?.text = null
                    Snackbar.make(requireView(), getString(R.string.invalid_parameter), Snackbar.LENGTH_LONG).show()
                }
            }
            false
        })
        view?.findViewById<TextInputEditText>(R.id.professional)?.setOnFocusChangeListener(View.OnFocusChangeListener { v, hasFocus ->
            if (!hasFocus) {
                try {
                    val n = view?.findViewById<TextInputEditText>(R.id.professional)?.text.toString().trim()
                    skipRefresh = false
                    searchViewModel.searchParameters.professionista = n
                    refreshResults()
                } catch (ex: Exception) {
                    view?.findViewById<TextInputEditText>(R.id.professional)?.text = null
                    Snackbar.make(requireView(), getString(R.string.invalid_parameter), Snackbar.LENGTH_LONG).show()
                }
            }
        })

    }

    /**
     * Launchers for the choice screens, assigned in onCreateView; using one before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var orderingLauncher: ActivityResultLauncher<Intent>
    private lateinit var categoriesLauncher: ActivityResultLauncher<Intent>
    private lateinit var saleTypeLauncher: ActivityResultLauncher<Intent>
    private lateinit var saleModeLauncher: ActivityResultLauncher<Intent>
    private lateinit var courtLauncher: ActivityResultLauncher<Intent>
    private lateinit var publicationNumberLauncher: ActivityResultLauncher<Intent>
    private lateinit var procedureTypeLauncher: ActivityResultLauncher<Intent>

    /**
     * Handles only GeneralSimpleItemChoiceActivity.requestCode with RESULT_OK, redrawing the
     * publication number and refreshing. Results of the launchers registered in onCreateView go to
     * their own callbacks, not here.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (resultCode) {
            Activity.RESULT_OK -> {
                skipRefresh = false
                when (requestCode) {
                    GeneralSimpleItemChoiceActivity.requestCode -> {
                        refreshPublicationNumber()
                        refreshResults()
                    }
                    else -> {}
                }

            }
        }
    }


    /**
     * Inflates menu_refresh and turns action_clear into a text-only item titled by mode: restore
     * in results, clear in home.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.menu_refresh, menu)
        val item = menu.findItem(R.id.action_clear)
        item.icon = null
        val titleRes = when (mode) {
            SearchScreenMode.results -> {
                item.icon = null
                R.string.restore
            }
            SearchScreenMode.home -> {
                item.icon = null
                R.string.clear
            }
        }
        item.setTitle(titleRes)
        // Returning false leaves the click unconsumed, so the normal menu item handling still runs
        // after this listener.
        item.setOnMenuItemClickListener {
            when (mode) {
                SearchScreenMode.results -> {
                    // The snapshot object itself is assigned here, but updateGenderFilters(true)
                    // at once replaces it with a copy, so later edits do not touch the snapshot.
                    searchViewModel.searchParameters = searchParameters
                    item.setTitle(R.string.restore)
                    item.icon = null
                    updateGenderFilters(true)
                }
                SearchScreenMode.home -> {
                    item.setTitle(R.string.clear)
                    item.icon = null
                    updateGenderFilters(false)
                }
            }
            updateShowResultsState()
            false
        }
    }

    /**
     * Registers every activity result launcher and inflates the layout. registerForActivityResult
     * needs the fragment to be no further than its CREATED state, which holds during onCreateView;
     * registering from onStart or later throws IllegalStateException.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View {
        // Address chooser: on RESULT_OK the data goes to handleAddressResult; on any other result
        // the count is refreshed only if the view model reports valid parameters.
        addressSelectionLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    skipRefresh = false
                    handleAddressResult(result.data)
                }
                else -> {
                    if (searchViewModel.hasValidParameters()) {
                        refreshResults()
                    }
                }
            }
        }

        // The chosen order goes into orderBy and onto the ordering button, then the count is redone.
        orderingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                // The as? cast gives null for a missing or non-Order extra, and then nothing
                // changes.
                Activity.RESULT_OK -> {
                    (result.data?.getSerializableExtra(ExtraKeys.orderKey()) as? Order)?.let { order ->
                        view?.findViewById<Button>(R.id.button_ordering)?.text = order.message
                        searchViewModel.searchParameters.orderBy = order.id
                        skipRefresh = false
                        refreshResults()
                    }
                }
                else -> {}
            }
        }

        // This and the launchers below read nothing from the result Intent: they redraw their row
        // from the current parameters and refresh, and any result other than RESULT_OK is ignored.
        categoriesLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    refreshTypologies()
                    refreshResults()
                }
                else -> {}
            }
        }

        saleTypeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    refreshSaleType()
                    refreshResults()
                }
                else -> {}
            }
        }

        saleModeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    refreshSaleMode()
                    refreshResults()
                }
                else -> {}
            }
        }

        courtLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    refreshCourt()
                    refreshResults()
                }
                else -> {}
            }
        }

        publicationNumberLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    refreshPublicationNumber()
                    refreshResults()
                }
                else -> {}
            }
        }

        procedureTypeLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result: ActivityResult ->
            when (result.resultCode) {
                Activity.RESULT_OK -> {
                    refreshProcedureType()
                    refreshResults()
                }
                else -> {}
            }
        }

        // Makes onCreateOptionsMenu run for this fragment.
        setHasOptionsMenu(true)
        return inflater.inflate(R.layout.fragment_advanced_search_filters, container, false)
    }

    /**
     * Logs a screen view to Firebase Analytics each time the fragment starts, with a fixed screen
     * name and the class's simple name.
     */
    override fun onStart() {
        super.onStart()
        analytics.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            bundleOf(
                FirebaseAnalytics.Param.SCREEN_NAME to "Filtri avanzati di ricerca",
                FirebaseAnalytics.Param.SCREEN_CLASS to AdvancedSearchFragment::class.java.simpleName
            )
        )
    }

    /**
     * Gives the view model a copy of the snapshot so edits on this screen leave searchParameters
     * unchanged, shows the host toolbar and hides the results count text.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        searchViewModel.searchParameters = searchParameters.copy()
        (requireActivity() as AppCompatActivity).findViewById<Toolbar>(R.id.toolbar)?.visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.too_many_results_text_view)?.visibility =
            View.GONE
    }

    /**
     * Refills the form from the current parameters and ends in refreshResults. genere must name a
     * GENDER constant or the !! throws.
     */
    override fun restoreSearchData(refresh: Boolean) {
        val parameters = searchViewModel.searchParameters
        val genere = TipologiaBene.GENDER.getByName(parameters.genere)!!
        loadTypologies(genere)
        // A description wins over the address: only when descrizione is empty is the address field
        // filled, from indirizzoPerDisplay or, when that is null, from comune.
        if (!TextUtils.isEmpty(parameters.descrizione)) {
            view?.findViewById<TextInputEditText>(R.id.description)?.setText(parameters.descrizione!!)
        } else {
            // Prefer the display address, fall back to the municipality
            val indirizzoPerDisplay = parameters.indirizzoPerDisplay
            if (indirizzoPerDisplay != null) {
                view?.findViewById<TextInputEditText>(R.id.address)?.setText(indirizzoPerDisplay)
            } else {
                view?.findViewById<TextInputEditText>(R.id.address)?.setText(parameters.comune)
            }
        }
        // The ordering button shows the message of the Order that matches orderBy.
        val order = Order.getById(searchViewModel.searchParameters.orderBy)
        view?.findViewById<Button>(R.id.button_ordering)?.text = order.message
        loadPriceSliders()
        refreshAuctionCode()
        refreshSaleType()
        refreshProcedureType()
        refreshSaleMode()
        refreshPublicationNumber()
        refreshDateSaleFrom()
        refreshDateSaleTo()
        fillProfessionField()
        refreshSwitches()

        refreshResults()
    }

}
