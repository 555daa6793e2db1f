/*
 * Runs a search-filter screen on top of the shared SearchSingletons.repository: the typology tabs,
 * typology list, price slider, address and description fields, ordering and recent searches all
 * read from and write into repository.searchParameters. Most user changes update those parameters
 * and then call updateShowResultsState or post a debounced refreshResults. That method asks the
 * repository for a result count and reshapes the show-results button from the answer, while the
 * skipRefresh and refreshEnabled flags decide whether it runs at all. Pressing the button runs the
 * full search and navigates to the results fragment. onCreateView registers the result launchers,
 * onViewCreated wires the views, onResume restores data and observers, and onPause removes them.
 */
package com.elmebex.astegiudiziarie.ui.home

import app.adapter.RecentSearchAdapter
import app.adapter.TypologyFilterAdapter
import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity.RESULT_OK
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.net.Network
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.tabs.TabLayout
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.jem.rubberpicker.RubberRangePicker
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.PriceHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
import com.elmebex.astegiudiziarie.comms.model.Order
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import com.elmebex.astegiudiziarie.ui.zoom.AddressSearchActivity
import com.elmebex.astegiudiziarie.ui.zoom.OrderingChoiceActivity
import constants.ExtraKeys
import app.helpers.LocationHelper
import app.network.NetworkMonitor
import app.search.SearchSingletons
import java.text.NumberFormat
import java.util.Locale
import java.util.concurrent.locks.ReentrantLock
import retrofit2.Call

/**
 * Subclasses supply bindViews, handleAddressResult, onAddressSelected and onStreetSelected. Every
 * instance inflates fragment_search_filters, so each findViewById below assumes that layout's ids
 * exist.
 */
abstract class SearchFiltersFragment2 : Fragment() {

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult, so both uses
     * must keep the same value.
     */
    private val locationRequestCode = 1234
    /**
     * Set to false when a recent search is picked and set back to true only by onDebounceExpired,
     * so in between refreshResults returns without a count.
     */
    private var refreshEnabled = true
    /**
     * Main-looper handler: every debounced refresh is posted here, so refreshResults and its view
     * updates run on the UI thread.
     */
    protected val handler = Handler(Looper.getMainLooper())
    /**
     * The refresh last posted by a typology click, kept so the next click can remove it; rapid
     * clicks therefore end in one refresh, debounceDelay after the last click.
     */
    var pendingRunnable: Runnable? = null
    /**
     * The count request last started by refreshResults, kept so the next refresh can cancel it
     * before starting its own.
     */
    private var searchJob: Call<Int>? = null

    /**
     * Whole-euro Italian currency format used for the price labels; lazy, so it is built on first
     * use.
     */
    private val currencyFormatter by lazy {
        NumberFormat.getCurrencyInstance(Locale.ITALY).apply {
            maximumFractionDigits = 0
        }
    }

    /**
     * Tapping a recent search gives the repository a copy of that entry rather than the entry
     * itself, then restores the UI with a forced tab selection. refreshEnabled is false during the
     * restore, so the counts it triggers are skipped until debounceRunnable fires and re-enables
     * them.
     */
    private val recentSearchesAdapter by lazy {
        RecentSearchAdapter(emptyArray()) { selected ->
            skipRefresh = false
            refreshEnabled = false

            with(SearchSingletons.repository) {
                setSearchParameters(selected.copy())

                restoreSearchData(true)

                // Removing before posting keeps at most one debounced refresh pending, so each new
                // tap restarts the delay.
                handler.removeCallbacks(debounceRunnable)
                handler.postDelayed(debounceRunnable, debounceDelay)
            }
        }
    }

    /**
     * The first callback makes a clicked typology the only selection, or clears it when it was
     * already selected, and always drops any category filter. The second callback clears the
     * selection. Creating the adapter calls requireActivity, so its first use must come after the
     * fragment is attached.
     */
    internal val typologyAdapter: TypologyFilterAdapter by lazy {
        TypologyFilterAdapter(
            emptyArray(),
            requireActivity(),
            { selectedTypology ->
                skipRefresh = false
                val searchRepository = SearchSingletons.repository

                // Se seleziona una tipologia, resetto la categoria
                searchRepository.searchParameters.idCategorie = longArrayOf()

                // Imposta tipologia selezionata
                if (searchRepository.searchParameters.idTipologie.contains(selectedTypology.idTipologiaBene!!)) {
                    // Clicking the selected typology again clears it; any other click replaces the
                    // previous one, so idTipologie never holds more than one id.
                    searchRepository.searchParameters.idTipologie = longArrayOf()
                } else {
                    searchRepository.searchParameters.idTipologie = longArrayOf(selectedTypology.idTipologiaBene!!)
                }

                // Notifica i cambiamenti
                typologyAdapter.notifyDataSetChanged()

                // Se c'è una tipologia selezionata, aggiorna i risultati dopo il debounce
                if (searchRepository.searchParameters.idTipologie.isNotEmpty()) {
                    // Cancels the refresh posted by the previous click, if one is still waiting.
                    pendingRunnable?.let { handler.removeCallbacks(it) }

                    // Calls refreshResults directly instead of debounceRunnable, so this path does
                    // not reset refreshEnabled.
                    val newRunnable = Runnable { refreshResults() }
                    handler.postDelayed(newRunnable, debounceDelay)
                    pendingRunnable = newRunnable
                } else {
                    // With no typology left the button state is recomputed at once, without
                    // waiting for the debounce.
                    updateShowResultsState()
                }
            },
            {
                val searchRepository = SearchSingletons.repository
                searchRepository.searchParameters.idTipologie = longArrayOf()
                typologyAdapter.notifyDataSetChanged()
                updateShowResultsState()
            }
        )
    }

    /**
     * Fetches the typologies for one gender through TipologiaBeneHelper and shows them; callback
     * runs only after the adapter has been updated.
     */
    protected fun loadTypologies(tipo: TipologiaBene.GENDER, callback: () -> Unit) {
        TipologiaBeneHelper.getTipologie(tipo) { tipologie ->
            typologyAdapter.items = tipologie
            typologyAdapter.notifyDataSetChanged()
            callback()
        }
    }

    /**
     * Asks the repository how many results the current parameters give and reshapes the button,
     * progress bar and warning text from the answer. It returns early in this order: once when
     * skipRefresh is set, whenever refreshEnabled is false, and when countFilters is zero.
     * Exceptions from the view lookups are logged rather than thrown.
     */
    protected open fun refreshResults() {
        // skipRefresh absorbs exactly one call: clearing it here lets the next call go through.
        if (skipRefresh) {
            skipRefresh = false
            return
        }

        if (!refreshEnabled) return

        val searchRepository = SearchSingletons.repository

        // With zero filters nothing is requested and the button keeps its current state.
        if (searchRepository.searchParameters.countFilters() == 0) return

        updateFiltersButtonText()

        try {
            if (searchRepository.hasValidParameters()) {
                // Disable results button and show progress bar
                requireView().findViewById<AppCompatButton>(R.id.button_show_results).isEnabled = false
                requireView().findViewById<AppCompatButton>(R.id.button_show_results).setBackgroundResource(R.drawable.round_button_ripple_light_grey)
                requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.too_many_results_text_view).visibility = View.GONE
                requireView().findViewById<AppCompatButton>(R.id.button_show_results).text = ""

                // Only a request that has actually started is cancelled. Its callback then
                // receives a "Canceled" error and returns at the first check inside the callback.
                if (searchJob?.isExecuted() == true) {
                    searchJob?.cancel()
                }

                // The answer can arrive after the view is destroyed, so the callback uses view?.
                // instead of requireView in most places.
                searchJob = searchRepository.countCurrent { results, error ->
                    // A cancelled count was replaced by a newer one, whose answer may already be
                    // shown: it changes nothing.
                    if (error?.message == "Canceled") return@countCurrent
                    // The count is written into the label before errors are checked; on success
                    // the when below replaces this text.
                    view?.findViewById<AppCompatButton>(R.id.button_show_results)
                        ?.text = String.format(getString(R.string.n_results), results)

                    error?.let {
                        // A cancelled count has returned above, so the "Canceled" branch is not
                        // reached; other errors hide the progress bar.
                        if (it.message == "Canceled") {
                            view?.findViewById<AppCompatButton>(R.id.button_show_results)?.let { button ->
                                with(button) {
                                    isEnabled = false
                                    setBackgroundResource(R.drawable.round_button_ripple_light_grey)
                                }

                                requireView().findViewById<TextView>(R.id.too_many_results_text_view).visibility = View.GONE
                            }
                        } else {
                            // Other errors leave the button disabled with the label written above,
                            // and stop the progress bar.
                            view?.findViewById<AppCompatButton>(R.id.button_show_results)?.isEnabled = false

                            view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE

                            Unit
                        }
                    } ?: run {
                        // Cases are tried in order. For example, 0 shows no_results with the
                        // warning visible, 1 shows the singular label, a count above
                        // ExtraKeys.maxResults disables the button and asks to change the
                        // parameters, and any other count enables the button with the number.
                        when {
                            results == 0 -> {
                                view?.findViewById<AppCompatButton>(R.id.button_show_results)?.let { button ->
                                    button.setBackgroundResource(R.drawable.round_button_ripple_light_grey)
                                    button.text = getText(R.string.no_results)
                                }

                                view?.findViewById<TextView>(R.id.too_many_results_text_view)?.let {
                                    it.visibility = View.VISIBLE
                                }
                            }

                            results == 1 -> {
                                // Enable results button, set the label and background
                                view?.findViewById<AppCompatButton>(R.id.button_show_results)?.let { button ->
                                    with(button) {
                                        isEnabled = true
                                        alpha = 1f
                                        visibility = View.VISIBLE
                                        setBackgroundResource(R.drawable.round_button_ripple_deep_blue)
                                        text = getString(R.string.show_one_result)
                                    }
                                }

                                view?.findViewById<TextView>(R.id.too_many_results_text_view)?.visibility = View.GONE
                            }

                            // Because 0 and 1 are handled first, this branch only catches counts
                            // above the maximum; a count equal to the maximum falls to else and
                            // can be shown.
                            results > ExtraKeys.maxResults() -> {
                                // Disable results button and set background
                                view?.findViewById<AppCompatButton>(R.id.button_show_results)?.let { button ->
                                    with(button) {
                                        isEnabled = false
                                        setBackgroundResource(R.drawable.round_button_ripple_light_grey)
                                        text = context.getString(R.string.over_n_results).format(ExtraKeys.maxResults())
                                    }
                                }

                                view?.findViewById<TextView>(R.id.too_many_results_text_view)?.let {
                                    with(it) {
                                        text = getString(R.string.modifica_i_parametri_di_ricerca)
                                        visibility = View.VISIBLE
                                    }
                                }
                            }

                            else -> {
                                // Enable results button and set the label and background
                                view?.findViewById<AppCompatButton>(R.id.button_show_results)?.let { button ->
                                    with(button) {
                                        isEnabled = true
                                        alpha = 1f
                                        visibility = View.VISIBLE
                                        setBackgroundResource(R.drawable.round_button_ripple_deep_blue)
                                        text = getString(R.string.show_n_results).format(results)
                                    }
                                }

                                view?.findViewById<TextView>(R.id.too_many_results_text_view)?.visibility = View.GONE
                            }
                        }

                        // Reached only on success; the error branch stops the progress bar itself.
                        view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
                    }
                }
            } else {
                // Filters are counted, but the repository rejects them: no request is made and the
                // button asks for a parameter.
                requireView().findViewById<AppCompatButton>(R.id.button_show_results)
                    .setText(R.string.insert_at_least_a_parameter)

                requireView().findViewById<TextView>(R.id.too_many_results_text_view).visibility = View.INVISIBLE
            }
        } catch (e: Exception) {
            Log.w(logTag, e)
        }
    }

    /**
     * Updates the filters label, then either forces a count by clearing skipRefresh, or with no
     * filters disables the button and hides the warning and progress bar. The count still obeys
     * refreshEnabled and hasValidParameters.
     */
    protected fun updateShowResultsState() {
        updateFiltersButtonText()

        val filtersCount = SearchSingletons.repository.searchParameters.countFilters()

        if (filtersCount > 0) {
            // Risultati
            skipRefresh = false
            refreshResults()
        } else {
            // Disable results button and hide progress bar
            requireView().findViewById<AppCompatButton>(R.id.button_show_results).apply {
                isEnabled = false
                setBackgroundResource(R.drawable.round_button_ripple_light_grey)
                setText(R.string.insert_at_least_a_parameter)
            }

            requireView().findViewById<TextView>(R.id.too_many_results_text_view).visibility = View.GONE
            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        }
    }

    /**
     * Opens the advanced filters screen in home mode. Its result comes back through
     * advancedFiltersLauncher, which onCreateView must already have registered, to
     * onAdvancedFiltersResult.
     */
    protected fun launchAdvancedFilters() {
        val intent = Intent(requireActivity(), AdvancedSearchFiltersActivity::class.java)
            .putExtra(
                ExtraKeys.searchScreenModeKey(),
                AdvancedSearchFragment.SearchScreenMode.home
            )
        advancedFiltersLauncher.launch(intent)
    }

    /**
     * Called from applyAddressToParameters when the chosen address has a street.
     */
    abstract fun onStreetSelected()

    /**
     * A null PriceHelper.sliderValues means the values are not loaded yet. They are fetched
     * first, then applied to the slider if the view is still there.
     */
    protected fun loadPriceSliders() {
        // The genere is read before any fetch, so the values applied later belong to the genere
        // that was current when this was called.
        val currentTypology = TipologiaBene.GENDER.getByName(SearchSingletons.repository.searchParameters.genere)

        if (PriceHelper.sliderValues == null) {
            PriceHelper.retrieveSliderValues {
                if (view != null) applyPriceRange(PriceHelper.getSliderValues(currentTypology))
            }
        } else {
            applyPriceRange(PriceHelper.getSliderValues(currentTypology))
        }
    }

    /**
     * The slider works on indices into values, not on prices, over the range 0 to size - 1. Saved
     * prices that match an entry select that index; otherwise the slider goes to the ends.
     * Example: values [0, 50000, 100000, 200000] with prezzoDa 50000 and prezzoA 150000 give
     * indices 1 and 3, because 150000 is not in the table, and prezzoA is rewritten to 200000.
     */
    private fun applyPriceRange(values: IntArray) {
        val rangePicker = requireView().findViewById<RubberRangePicker>(R.id.seekbar_price_range)
        val searchRepository = SearchSingletons.repository

        // Range tra 0 e size
        rangePicker.setMin(0)
        rangePicker.setMax(values.size - 1)

        // Get custom value from parameters
        val minPrice = searchRepository.searchParameters.prezzoDa
        val maxPrice = searchRepository.searchParameters.prezzoA

        // indexOf needs an exact match after the Float is truncated to Int; no match (-1) or a
        // null price falls back to index 0.
        val startIndex = minPrice?.toInt()?.let { values.indexOf(it) }?.takeIf { it != -1  }?.coerceIn(0, values.size - 1) ?: 0

        // Same rule for the upper price, whose fallback is the last index.
        val endIndex = maxPrice?.toInt()?.let { values.indexOf(it) }?.takeIf { it != -1  }?.coerceIn(0, values.size - 1) ?: values.size - 1

        rangePicker.setCurrentStartValue(startIndex)
        rangePicker.setCurrentEndValue(endIndex)

        currencyFormatter.format(values[startIndex])
        currencyFormatter.format(values[endIndex])

        // Save value to parameters
        searchRepository.searchParameters.prezzoDa = values[startIndex].toFloat()
        searchRepository.searchParameters.prezzoA = values[endIndex].toFloat()

        updatePriceLabels(values, startIndex, endIndex)

        // While dragging, only the labels and prices change; the count waits for
        // onStopTrackingTouch, so one drag makes one request.
        rangePicker.setOnRubberRangePickerChangeListener(object : RubberRangePicker.OnRubberRangePickerChangeListener {
            override fun onProgressChanged(rubberRangePicker: RubberRangePicker, startValue: Int, endValue: Int, isDragging: Boolean) {
                if (isDragging) {
                    skipRefresh = false

                    val currentTypology = TipologiaBene.GENDER.getByName(SearchSingletons.repository.searchParameters.genere)
                    // The table is looked up again for the current genere, because this listener
                    // stays attached after the tab, and with it the genere, has changed.
                    PriceHelper.getSliderValues(currentTypology)?.let {
                        val startIndex = requireView().findViewById<RubberRangePicker>(R.id.seekbar_price_range).currentStartValue
                        val endIndex = requireView().findViewById<RubberRangePicker>(R.id.seekbar_price_range).currentEndValue

                        updatePriceLabels(it, startIndex, endIndex)
                    }
                }
            }

            override fun onStartTrackingTouch(rubberRangePicker: RubberRangePicker, isStartThumb: Boolean) {
            }

            override fun onStopTrackingTouch(rubberRangePicker: RubberRangePicker, isStartThumb: Boolean) {
                updateShowResultsState()
            }
        })
    }

    /**
     * Turns slider indices into prices, stores them in prezzoDa and prezzoA, and writes both
     * labels. A null index means the slider's current position is used.
     */
    private fun updatePriceLabels(values: IntArray, startIndex: Int?, endIndex: Int?) {
        // Without an explicit index the current slider position is used
        val startPrice = if (startIndex == null) {
            values[requireView().findViewById<RubberRangePicker>(R.id.seekbar_price_range).currentStartValue]
        } else {
            values[startIndex]
        }

        // An out of range or zero end index falls back to the highest price
        val endPrice = if (endIndex == null) {
            val currentEnd = requireView().findViewById<RubberRangePicker>(R.id.seekbar_price_range).currentEndValue
            if (currentEnd <= values.size - 1 && currentEnd != 0) values[currentEnd] else values.last()
        } else if (endIndex <= values.size - 1 && endIndex != 0) {
            values[endIndex]
        } else {
            values.last()
        }

        val startText = currencyFormatter.format(startPrice)
        val endText = currencyFormatter.format(endPrice)

        // Save value to parameters
        SearchSingletons.repository.searchParameters.prezzoDa = startPrice.toFloat()
        SearchSingletons.repository.searchParameters.prezzoA = endPrice.toFloat()

        requireView().findViewById<TextView>(R.id.start_price_tv).text = startText

        // The highest price is shown as open-ended
        requireView().findViewById<TextView>(R.id.end_price_tv).text =
            String.format("%s%s", if (values.last() == endPrice) ">" else "", endText)
    }

    /**
     * Wires the description and address fields. A description is stored on an editor action and
     * followed by a debounced refresh that also re-enables refreshEnabled. The address field
     * cannot be typed into: a tap opens AddressSearchActivity, and its result reaches
     * handleAddressResult through onAddressSelectionResult.
     */
    open fun setupAddressFields() {
        // Description
        requireView().findViewById<TextInputEditText>(R.id.description)
            .setOnEditorActionListener { v, actionId, event ->
                val searchRepository = SearchSingletons.repository
                // Get the value
                searchRepository.searchParameters.descrizione = v?.text.toString().trim()


                // debounceRunnable is one shared instance, so this removal cancels any refresh
                // already pending from another field.
                handler.removeCallbacks(debounceRunnable)
                handler.postDelayed(debounceRunnable, debounceDelay)

                // Returning false leaves the action unconsumed, so the editor's default handling
                // of the action still runs.
                false
            }

        requireView().findViewById<TextInputLayout>(R.id.til_address).visibility = View.VISIBLE

        val searchRepository = SearchSingletons.repository

        searchRepository.searchParameters.indirizzoPerDisplay?.let {
            requireView().findViewById<TextInputEditText>(R.id.address).setText(it)
        }

        // Description
        requireView().findViewById<TextInputLayout>(R.id.til_description).visibility = View.GONE

        // Clearing the description sets it to null and recounts at once, with no debounce.
        requireView().findViewById<TextInputLayout>(R.id.til_description).setEndIconOnClickListener {
            // Empty the search text box
            requireView().findViewById<TextInputEditText>(R.id.description).setText(null)

            // Get the value
            val searchRepository = SearchSingletons.repository
            searchRepository.searchParameters.descrizione = null

            updateShowResultsState()
        }

        // Without focus the keyboard never opens, so the click listener below is the only way to
        // change the address.
        requireView().findViewById<TextInputEditText>(R.id.address).setFocusable(false)

        // Whenever the address field is touched launch the search address activity
        requireView().findViewById<TextInputEditText>(R.id.address).setOnClickListener {
            addressSelectionLauncher.launch(Intent(requireActivity(), AddressSearchActivity::class.java))
        }
    }

    /**
     * The one caller in this class checks ACCESS_FINE_LOCATION before calling this. An error is
     * shown as a toast, but the callback still runs, possibly with a null location.
     */
    @SuppressLint("MissingPermission")
    protected fun requestCurrentLocation(callback: (Location?) -> Unit) {
        LocationHelper.getLocation(requireActivity() as AppCompatActivity) { location, error ->
            if (error != null) {
                Toast.makeText(requireContext(), error.message, Toast.LENGTH_SHORT).show()
            }

            callback(location)
        }
    }

    /**
     * The label is the filters string, or the filters string followed by the count, e.g. "(3)" for
     * three filters. view?. lets it run after the view is gone.
     */
    protected open fun updateFiltersButtonText() {
        val filtersCount = SearchSingletons.repository.searchParameters.countFilters()
        view?.findViewById<AppCompatButton>(R.id.button_filtri_avanzati)?.let { button ->
            button.text = if (filtersCount == 0) {
                getString(R.string.filters)
            } else {
                String.format("%s (%d)", getString(R.string.filters), filtersCount)
            }
        }
    }

    /**
     * Both launchers are assigned in onCreateView; using them before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var advancedFiltersLauncher: ActivityResultLauncher<Intent>
    lateinit var addressSelectionLauncher: ActivityResultLauncher<Intent>

    /**
     * Receives the data of a RESULT_OK address selection; skipRefresh has already been cleared
     * when it is called.
     */
    abstract fun handleAddressResult(data: Intent?)

    private val logTag = SearchFiltersFragment2::class.java.simpleName

    protected val debounceDelay = 1000L // ms

    /**
     * Copies searchParameters back into the UI: the typology list for the genere, optionally the
     * matching tab, the price slider, description, address, clear button and ordering label. If
     * the fragment arguments or the activity intent carry the restore flag, it then runs the
     * search or a count.
     */
    protected open fun restoreSearchData(forceClickTypologyRadioButton: Boolean = false) {
        val searchRepository = SearchSingletons.repository

        // Get the current parameters
        val initialParameters = searchRepository.searchParameters

        val tipo = TipologiaBene.GENDER.getByName(initialParameters.genere)

        tipo?.let {
            loadTypologies(it) {}
        }

        // When this changes the tab, selectTab fires onTabSelected, which calls back here with
        // false, so the nesting stops after one level.
        if (forceClickTypologyRadioButton) {
            // Get the tab layout
            val tabLayout = requireView().findViewById<TabLayout>(R.id.typology_selector)

            // Convert the genere into a tab
            val tab = when (tipo) {
                // The tab order must match the positions handled in onTabSelected; a null or
                // unknown genere selects tab 0.
                TipologiaBene.GENDER.IMMOBILI -> tabLayout.getTabAt(0)
                TipologiaBene.GENDER.MOBILI -> tabLayout.getTabAt(1)
                TipologiaBene.GENDER.IMMATERIALI -> tabLayout.getTabAt(2)
                TipologiaBene.GENDER.AZIENDE -> tabLayout.getTabAt(3)
                else -> tabLayout.getTabAt(0)
            }

            // Seleziona la tipologia/tab
            tabLayout.selectTab(tab)
        }

        // Set price sliders
        loadPriceSliders()

        // Description
        requireView().findViewById<TextInputEditText>(R.id.description).setText(initialParameters.descrizione)

        // Field with partial location
        val addressField = requireView().findViewById<TextInputEditText>(R.id.address)
        // Se l'indirizzo non è presente, imposta la posizione con quella del comune
        addressField.setText(initialParameters.indirizzoPerDisplay ?: initialParameters.comune)

        // Shows the clear button only when indirizzoPerDisplay is set.
        updateAddressClearButton()

        val order = Order.getById(searchRepository.searchParameters.orderBy)

        requireView().findViewById<AppCompatButton>(R.id.button_ordering).text = order.message

        // Arguments flag: the full search runs at once through the button's listener. The flag is
        // removed in onShowResultsClick once the search answers.
        if (arguments != null && requireArguments().getBoolean(ExtraKeys.restoreSearchKey())) {
            requireView().findViewById<AppCompatButton>(R.id.button_show_results).performClick()
        }

        // Intent flag: only a count runs, and the extra is removed so later calls do not repeat
        // it.
        if (requireActivity().intent != null) {
            if (requireActivity().intent.getBooleanExtra(ExtraKeys.restoreSearchKey(), false)) {
                refreshResults()
                requireActivity().intent.removeExtra(ExtraKeys.restoreSearchKey())
            }
        }
    }

    /**
     * Lays the typology list out horizontally and binds it to typologyAdapter; it needs the view,
     * so it runs from onViewCreated.
     */
    protected fun setupTypologyRecycler() {
        val layoutManager = LinearLayoutManager(OIApplication.appContext)
        layoutManager.orientation = RecyclerView.HORIZONTAL

        requireView().findViewById<RecyclerView>(R.id.recyclerView_typology).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerView_typology).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recyclerView_typology).adapter = typologyAdapter
    }

    /**
     * Wires the clear-all, show-results, tab, ordering, address-clear and position buttons. The
     * show-results button starts disabled until a count enables it.
     */
    protected open fun setupClickListeners() {
        // Clear address field click
        view?.findViewById<ImageButton>(R.id.button_address_clear)?.let { button ->
            button.setOnClickListener {
                onClearAllClick(it)
            }
        }

        // Prima volta, disabilita i risultati
        requireView().findViewById<AppCompatButton>(R.id.button_show_results).isEnabled = false

        // Pulsante Visualizza Risultati click
        requireView().findViewById<AppCompatButton>(R.id.button_show_results).setOnClickListener {
            onShowResultsClick()
        }

        // Typology selection
        view?.findViewById<TabLayout>(R.id.typology_selector)?.let { layoutTipologie ->
            layoutTipologie.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                // A tab change sets genere and tipoRicerca and shows either the address block
                // (position 0) or the description field (positions 1 to 3). When the genere really
                // changes, searchParameters is replaced by a fresh object holding only those two
                // fields, and skipRefresh is set.
                override fun onTabSelected(tab: TabLayout.Tab?) {
                    skipRefresh = false

                    view?.findViewById<AppCompatButton>(R.id.button_filtri_avanzati)?.let { button ->
                        button.text = getString(R.string.filters)
                    }

                    requireView().findViewById<AppCompatButton>(R.id.button_show_results)
                        .setText(R.string.insert_at_least_a_parameter)

                    requireView().findViewById<TextView>(R.id.too_many_results_text_view).visibility = View.INVISIBLE

                    // Get search repository
                    val searchRepository = SearchSingletons.repository

                    val previousTypology = searchRepository.searchParameters.genere

                    val tipo = when (tab!!.position) {
                        0 -> {
                            // With no saved display address, the address field shows the GPS
                            // position label.
                            searchRepository.searchParameters.indirizzoPerDisplay?.let {
                                requireView().findViewById<TextInputEditText>(R.id.address).setText(it)
                            } ?: run {
                                requireView().findViewById<TextInputEditText>(R.id.address).setText(
                                    getString(R.string.gps_position)
                                )
                            }

                            TipologiaBene.GENDER.IMMOBILI.also {
                                requireView().findViewById<LinearLayout>(R.id.address_layout).visibility = View.VISIBLE
                                requireView().findViewById<TextInputLayout>(R.id.til_description).visibility = View.GONE
                            }
                        }

                        // Positions 1 to 3 hide the address block, show the description field with
                        // a hint for that genere, and clear both texts and the address tag.
                        1 -> TipologiaBene.GENDER.MOBILI.also {
                            requireView().findViewById<LinearLayout>(R.id.address_layout).visibility = View.GONE
                            requireView().findViewById<TextInputLayout>(R.id.til_description).visibility = View.VISIBLE
                            requireView().findViewById<TextInputEditText>(R.id.description).setText(null)
                            requireView().findViewById<TextInputEditText>(R.id.address).tag = null
                            requireView().findViewById<TextInputEditText>(R.id.address).setText(null)
                            requireView().findViewById<TextInputLayout>(R.id.til_description).setHint(getString(R.string.hint_mobili))
                            requireView().findViewById<TextInputEditText>(R.id.address).isFocusable = true
                        }

                        2 -> TipologiaBene.GENDER.IMMATERIALI.also {
                            requireView().findViewById<LinearLayout>(R.id.address_layout).visibility = View.GONE
                            requireView().findViewById<TextInputLayout>(R.id.til_description).visibility = View.VISIBLE
                            requireView().findViewById<TextInputEditText>(R.id.description).setText(null)
                            requireView().findViewById<TextInputEditText>(R.id.address).tag = null
                            requireView().findViewById<TextInputEditText>(R.id.address).setText(null)
                            requireView().findViewById<TextInputLayout>(R.id.til_description).setHint(getString(R.string.hint_immateriali))
                        }

                        3 -> TipologiaBene.GENDER.AZIENDE.also {
                            requireView().findViewById<LinearLayout>(R.id.address_layout).visibility = View.GONE
                            requireView().findViewById<TextInputLayout>(R.id.til_description).visibility = View.VISIBLE
                            requireView().findViewById<TextInputEditText>(R.id.description).setText(null)
                            requireView().findViewById<TextInputEditText>(R.id.address).tag = null
                            requireView().findViewById<TextInputEditText>(R.id.address).setText(null)
                            requireView().findViewById<TextInputLayout>(R.id.til_description).setHint(getString(R.string.hint_aziende))
                        }

                        else -> TipologiaBene.GENDER.IMMOBILI.also {
                            requireView().findViewById<LinearLayout>(R.id.address_layout).visibility = View.VISIBLE
                            requireView().findViewById<TextInputLayout>(R.id.til_description).visibility = View.GONE
                        }
                    }

                    searchRepository.searchParameters.genere = tipo.name
                    // tipoRicerca is the enum ordinal plus one, so the first declared GENDER gives
                    // 1.
                    searchRepository.searchParameters.tipoRicerca = tipo.ordinal + 1

                    // Se cambia la tipo di ricerca invalida tutto
                    if (tipo.name != previousTypology) {
                        searchRepository.setSearchParameters(SearchParameters().apply {
                            genere = tipo.name
                            tipoRicerca = tipo.ordinal + 1
                        })
                        skipRefresh = true
                    }

                    // Null while the slider values are not loaded: the slider is left as it is,
                    // and loadPriceSliders inside restoreSearchData fetches the values.
                    PriceHelper.getSliderValues(tipo)?.let { values ->
                        val rangePicker = requireView().findViewById<RubberRangePicker>(R.id.seekbar_price_range)

                        // Range tra 0 e size
                        rangePicker.setMin(0)
                        rangePicker.setMax(values.size - 1)
                        // The thumbs start at the full range, so a missing or unmatched price
                        // leaves them at the ends.
                        rangePicker.setCurrentStartValue(0)
                        rangePicker.setCurrentEndValue(values.size - 1)

                        // Get custom value from parameters
                        searchRepository.searchParameters.prezzoDa?.let {
                            val startIndex = values.indexOf(it.toInt())
                            if (startIndex != -1) {
                                rangePicker.setCurrentStartValue(startIndex)
                            } else {
                                rangePicker.setCurrentStartValue(0)
                            }
                        } ?: rangePicker.setCurrentStartValue(0)

                        searchRepository.searchParameters.prezzoA?.let {
                            val endIndex = values.indexOf(it.toInt())
                            if (endIndex != -1) {
                                rangePicker.setCurrentEndValue(endIndex)
                            } else {
                                rangePicker.setCurrentEndValue(values.size - 1)
                            }
                        } ?: rangePicker.setCurrentEndValue(values.size - 1)
                    }

                    // Applies the parameters again, including loadPriceSliders, which snaps
                    // prezzoDa and prezzoA to table values.
                    restoreSearchData(false)

                    if (searchRepository.hasValidParameters()) {
                        refreshResults()
                    }
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {}
                override fun onTabReselected(tab: TabLayout.Tab) {}
            })
        }

        // Ordering
        requireView().findViewById<AppCompatButton>(R.id.button_ordering).setOnClickListener {
            // Ordering uses a request code instead of a launcher; onActivityResult handles code
            // 1357.
            val intent = Intent(requireActivity(), OrderingChoiceActivity::class.java)
            startActivityForResult(intent, 1357)
        }

        // Clear the address field
        requireView().findViewById<TextInputLayout>(R.id.til_address).setEndIconOnClickListener {
            requireView().findViewById<TextInputEditText>(R.id.address).tag = null
            requireView().findViewById<TextInputEditText>(R.id.address).setText(null)


            handler.removeCallbacks(debounceRunnable)
            handler.postDelayed(debounceRunnable, debounceDelay)
            clearLocationFilters()
        }

        // Also sets the listener of button_reposition, the same listener set again below.
        setupPositionButtons()

        // Pulsante contestuale per riposizionarsi
        requireView().findViewById<FloatingActionButton>(R.id.button_reposition).setOnClickListener {
            requireView().findViewById<AppCompatImageButton>(R.id.button_position_on_me)
                .performClick()
        }
    }

    /**
     * The my-position button checks in order: GPS provider enabled, fine-location permission
     * granted, a location found, then the first reverse-geocoded address. GPS off shows a
     * snackbar, and missing permission asks for it. A null location or no Geocoder does nothing,
     * and a missing address or a geocoder exception shows the service-unavailable snackbar.
     * Success calls onAddressSelected with withGpsPosition true.
     */
    fun setupPositionButtons() {
        requireView().findViewById<AppCompatImageButton>(R.id.button_position_on_me).setOnClickListener {
            skipRefresh = false

            val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                if (ContextCompat.checkSelfPermission(OIApplication.appContext,
                        Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ) {
                    requestCurrentLocation { location ->
                        location?.let { loc ->
                            if (Geocoder.isPresent()) {
                                // Geocoder uses the device locale and asks for at most one
                                // address; the call can throw when the service cannot be reached,
                                // and that case is mapped to null.
                                val geocoder = Geocoder(requireContext(), Locale.getDefault())
                                val address = try {
                                    geocoder.getFromLocation(loc.latitude, loc.longitude, 1)
                                        ?.firstOrNull()
                                } catch (e: Exception) {
                                    null
                                }

                                if (address != null) {
                                    onAddressSelected(address, withGpsPosition = true)
                                } else {
                                    Snackbar.make(
                                        requireView(),
                                        getString(R.string.service_not_available_try_later),
                                        Snackbar.LENGTH_LONG
                                    ).show()
                                }
                            }
                        }

                        // Runs whatever the outcome, so the clear button follows
                        // indirizzoPerDisplay.
                        updateAddressClearButton()
                    }
                } else {
                    requestLocationPermission()
                }
            } else {
                Snackbar.make(requireView(), R.string.gps_disabled, Snackbar.LENGTH_LONG).show()
            }
        }

        // The floating reposition button just forwards to the my-position button.
        requireView().findViewById<FloatingActionButton>(R.id.button_reposition).setOnClickListener {
            requireView().findViewById<AppCompatImageButton>(R.id.button_position_on_me)
                .performClick()
        }
    }

    /**
     * Receives a picked or reverse-geocoded address; withGpsPosition is true on the my-position
     * path.
     */
    abstract fun onAddressSelected(address: Address, withGpsPosition: Boolean)

    /**
     * Clears only the location fields: town, display address, region, the NW/SE box and
     * mapPosition. genere, prices and other filters stay.
     */
    private fun clearLocationFilters() {
        SearchSingletons.repository.searchParameters.apply {
            comune = null
            indirizzoPerDisplay = null
            regione = null
            latitudineNW = null
            longitudineNW = null
            latitudineSE = null
            longitudineSE = null
            mapPosition = null
        }
    }

    /**
     * Starts true, so the first refreshResults after creation is absorbed. Most user actions set
     * it to false so their count goes through, and a genere change sets it back to true.
     */
    protected var skipRefresh = true

    /**
     * Shows a rationale dialog when the platform reports that one is due, and otherwise requests
     * directly; onRequestPermissionsResult then enables or dims the my-position button.
     */
    private fun requestLocationPermission() {
        val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION)

        if (ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Se l'utente ha già rifiutato una volta, spiega perché serve.
                AlertDialog.Builder(requireActivity())
                    .setTitle(getString(R.string.location_permissions))
                    .setMessage(getString(R.string.location_permissions_rationale_explanation))
                    .setPositiveButton(android.R.string.ok) { _, _ ->
                        requestPermissions(permissions, locationRequestCode)
                    }
                    .setNegativeButton(android.R.string.cancel, null)
                    .setCancelable(false)
                    .show()
            } else {
                // Richiedi direttamente il permesso
                requestPermissions(permissions, locationRequestCode)
            }
        } else {
            // Already granted: the request still goes out and comes back granted, so
            // onRequestPermissionsResult enables the my-position button.
            requestPermissions(permissions, locationRequestCode)
        }
    }

    /**
     * Saves the current search to history, then runs the full search. On success it navigates to
     * the results fragment with the parameters, adding openResultsKey only when genere is IMMOBILI
     * and the arguments carry the restore flag. The button is dimmed and disabled during the
     * request, and restored afterwards whether or not the search failed.
     */
    private fun onShowResultsClick() {
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
        requireView().findViewById<AppCompatButton>(R.id.button_show_results).isEnabled = false
        requireView().findViewById<AppCompatButton>(R.id.button_show_results).alpha = 0.2f

        val searchRepository = SearchSingletons.repository

        // Aggiorna le ricerche recenti
        searchRepository.saveCurrentSearch {
            // Runs after the save completes, so the history read here already includes the current
            // search.
            recentSearchesAdapter.items = searchRepository.searchHistory.value!!.toTypedArray()
        }

        searchRepository.searchCurrent { error ->
            if (lock.isLocked) {
                lock.unlock()
            }

            if (error == null) {
                if (SearchSingletons.repository.searchParameters.genere == TipologiaBene.GENDER.IMMOBILI.name) {
                    // Controlla se c'è stato un restore dei parametri
                    arguments?.getBoolean(ExtraKeys.restoreSearchKey(), false)?.takeIf { it == true }?.let {
                        findNavController().navigate(
                            R.id.action_nav_home_to_searchResultsFragment,
                            bundleOf(
                                ExtraKeys.searchParametersKey() to SearchSingletons.repository.searchParameters,
                                ExtraKeys.openResultsKey() to true
                            )
                        )
                    } ?: run {
                        // Visualizza la schermata
                        findNavController().navigate(
                            R.id.action_nav_home_to_searchResultsFragment,
                            bundleOf(ExtraKeys.searchParametersKey() to SearchSingletons.repository.searchParameters)
                        )
                    }
                } else {
                    // Visualizza la schermata
                    findNavController().navigate(
                        R.id.action_nav_home_to_searchResultsFragment,
                        bundleOf(ExtraKeys.searchParametersKey() to SearchSingletons.repository.searchParameters)
                    )
                }
            }

            // Removing the flag means later calls to onResume or restoreSearchData will not start
            // the search again.
            arguments?.remove(ExtraKeys.restoreSearchKey())

            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
            requireView().findViewById<AppCompatButton>(R.id.button_show_results).isEnabled = true
            requireView().findViewById<AppCompatButton>(R.id.button_show_results).alpha = 1f
        }
    }

    /**
     * Lays the recent searches out horizontally with dividers. The adapter is attached only once
     * slider values exist, fetching them first if needed. It returns at once when the layout has
     * no such list.
     */
    private fun loadRecentSearches() {
        if (view?.findViewById<RecyclerView>(R.id.recyclerView_recent_searches) == null) return

        // Lista ricerche recenti
        requireView().findViewById<RecyclerView>(R.id.recyclerView_recent_searches).layoutManager = LinearLayoutManager(OIApplication.appContext).apply { orientation = RecyclerView.HORIZONTAL }
        requireView().findViewById<RecyclerView>(R.id.recyclerView_recent_searches).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recyclerView_recent_searches).addItemDecoration(DividerItemDecoration(OIApplication.appContext, DividerItemDecoration.HORIZONTAL))

        // Controlla che siano presenti i valori per il range price
        if (PriceHelper.sliderValues == null) {
            PriceHelper.retrieveSliderValues {
                Log.d(logTag, "Prezzi per sliders recuperati...")

                // Recycler view (the view may be gone by the time the values arrive)
                view?.findViewById<RecyclerView>(R.id.recyclerView_recent_searches)?.adapter = recentSearchesAdapter
            }
        } else {
            // Recycler view
            requireView().findViewById<RecyclerView>(R.id.recyclerView_recent_searches).adapter = recentSearchesAdapter
        }
    }
    
    /**
     * Observer for searchHistory: replaces the list items with the new history.
     */
    private fun onRecentSearchesUpdated(recentSearches: ArrayList<SearchParameters>) {
        recentSearchesAdapter.items = recentSearches.toTypedArray()
        recentSearchesAdapter.notifyDataSetChanged()
    }

    /**
     * Drops the address and positioning filters, redraws the UI from the parameters, then
     * recounts.
     */
    private fun onClearAllClick(view: View) {
        val searchRepository = SearchSingletons.repository

        searchRepository.searchParameters.clearAddressAndPositioningFilters()

        restoreSearchData(false)

        updateShowResultsState()
    }

    /**
     * With withGpsPosition false, address must be an Address, or the cast throws. Display text
     * and save label become the GPS label for a position, and the typed text and first address
     * line otherwise. The NW/SE box is always cleared.
     */
    fun applyAddressToParameters(address: Any, withGpsPosition: Boolean) {
        val searchParameters = SearchSingletons.repository.searchParameters

        searchParameters.indirizzo = null
        searchParameters.indirizzoPerDisplay = if (withGpsPosition) {
            getString(R.string.gps_position)
        } else {
            requireView().findViewById<TextInputEditText>(R.id.address).text.toString()
        }
        searchParameters.indirizzoPerEtichettaSalvataggio = if (withGpsPosition) {
            getString(R.string.gps_position)
        } else {
            (address as Address).getAddressLine(0)
        }
        searchParameters.latitudineNW = null
        searchParameters.longitudineNW = null
        searchParameters.latitudineSE = null
        searchParameters.longitudineSE = null

        // With a GPS position and an argument that is not an Address, comune is left as it was.
        if (address is Address) {
            // Without a street the town is used, otherwise the street is handled by the subclass
            searchParameters.comune = if (TextUtils.isEmpty(address.thoroughfare)) {
                address.locality
            } else {
                // onStreetSelected runs before comune is set to null, so it still sees the
                // previous town.
                onStreetSelected()
                null
            }
        }
    }

    /**
     * RESULT_OK means filters were applied. performClick calls the button's listener even though
     * the button was just disabled, so the full search runs and navigates. Any other result only
     * recounts, and only when the parameters are valid.
     */
    private fun onAdvancedFiltersResult(result: ActivityResult) {
        // Controlla il risultato della schermata parametri avanzati
        if (result.resultCode == RESULT_OK) {
            skipRefresh = false

            requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.VISIBLE
            requireView().findViewById<AppCompatButton>(R.id.button_show_results).isEnabled = false
            requireView().findViewById<AppCompatButton>(R.id.button_show_results).alpha = 0.2f

            requireView().findViewById<AppCompatButton>(R.id.button_show_results).performClick()
        } else {
            val searchRepository = SearchSingletons.repository

            if (searchRepository.hasValidParameters()) {
                refreshResults()
            }
        }
    }

    /**
     * RESULT_OK passes the picked address to the subclass with skipRefresh cleared; otherwise it
     * recounts only when the parameters are valid. The clear button is updated in both cases.
     */
    private fun onAddressSelectionResult(result: ActivityResult) {
        if (result.resultCode == RESULT_OK) {
            skipRefresh = false

            handleAddressResult(result.data)
        } else {
            val searchRepository = SearchSingletons.repository

            if (searchRepository.hasValidParameters()) {
                refreshResults()
            }
        }

        updateAddressClearButton()
    }

    /**
     * Observer for searchResults: an empty array shows no_results in the warning text, and the
     * button is enabled only when at least one result exists.
     */
    private fun onMapResultsUpdated(results: Array<MapSearchResult>) {
        if (results.isNullOrEmpty()) {
            requireView().findViewById<TextView>(R.id.too_many_results_text_view).text = getString(R.string.no_results)
        } else {
            requireView().findViewById<TextView>(R.id.too_many_results_text_view).text = ""
        }

        requireView().findViewById<AppCompatButton>(R.id.button_show_results).isEnabled = results.isNotEmpty()

        requireView().findViewById<TextView>(R.id.too_many_results_text_view).visibility = View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
    }

    /**
     * The clear button is visible exactly when indirizzoPerDisplay is non-null.
     */
    private fun updateAddressClearButton() {
        val searchRepository = SearchSingletons.repository

        // Get label for address
        searchRepository.searchParameters.indirizzoPerDisplay?.let {
            requireView().findViewById<AppCompatImageButton>(R.id.button_address_clear).visibility = View.VISIBLE
        } ?: run {
            requireView().findViewById<AppCompatImageButton>(R.id.button_address_clear).visibility = View.GONE
        }
    }

    /**
     * Shared with subclasses through requestLock; onShowResultsClick releases it after a search
     * answers, if it is held.
     */
    val lock = ReentrantLock()
    protected val requestLock get() = lock

    /**
     * End of the debounce: refreshes are allowed again and a count runs. This is the only place
     * that sets refreshEnabled back to true.
     */
    private fun onDebounceExpired() {
        refreshEnabled = true

        refreshResults()
    }

    /**
     * One shared instance, so removeCallbacks(debounceRunnable) cancels any pending post before
     * the next one.
     */
    protected val debounceRunnable: Runnable = Runnable {
        onDebounceExpired()
    }

    abstract fun bindViews()

    /**
     * Setup order: the subclass binds its views first, then the typology list, address fields and
     * click listeners are wired. The permission request runs on every view creation. The warning
     * text ends empty and GONE until a count shows it.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val searchRepository = SearchSingletons.repository

        // With no display address, the address tag is cleared.
        searchRepository.searchParameters.indirizzoPerDisplay ?: run {
            requireView().findViewById<TextInputEditText>(R.id.address).tag = null
        }

        bindViews()

        setupTypologyRecycler()

        setupAddressFields()

        setupClickListeners()

        // Permessi posizione
        requestLocationPermission()

        requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        view.findViewById<TextView>(R.id.too_many_results_text_view).visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.too_many_results_text_view).text = ""

        loadRecentSearches()
        
        requireView().findViewById<TextView>(R.id.too_many_results_text_view).visibility = View.GONE
    }

    /**
     * Both launchers are registered here, before the fragment is started, as the Activity Result
     * API requires. All subclasses inflate the same layout.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        advancedFiltersLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onAdvancedFiltersResult(result)
        }

        addressSelectionLauncher =
            registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                onAddressSelectionResult(result)
            }

        return inflater.inflate(R.layout.fragment_search_filters, container, false)
    }

    /**
     * For the ordering request (1357) with RESULT_OK, the chosen Order sets the label and orderBy,
     * then a count runs. Any non-OK result, from any request, calls refreshResults, and calls it
     * again when hasValidParameters is true.
     */
    override fun onActivityResult(requestCode:Int, resultCode:Int, data:Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        if (resultCode == RESULT_OK) {
            if (requestCode == 1357) {
                // Assumes OrderingChoiceActivity always returns an Order under orderKey; missing
                // data or another type throws here.
                val order = data!!.getSerializableExtra(ExtraKeys.orderKey()) as Order

                requireView().findViewById<AppCompatButton>(R.id.button_ordering).text = order.message

                SearchSingletons.repository.searchParameters.orderBy = order.id

                refreshResults()
            }
        } else {
            refreshResults()
        }

        val searchRepository = SearchSingletons.repository

        if (resultCode != RESULT_OK) {
            if (searchRepository.hasValidParameters()) {
                refreshResults()
            }
        }
    }

    protected var pendingCallback = false

    /**
     * Only the location request is handled, and only while the view exists. An empty grantResults,
     * as when the request is interrupted, counts as denied and dims and disables the my-position
     * button.
     */
    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String?>,
        grantResults: IntArray
    ) {
        if (requestCode == locationRequestCode && view != null) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                requireView().findViewById<AppCompatImageButton>(R.id.button_position_on_me).alpha = 0.2f
                requireView().findViewById<AppCompatImageButton>(R.id.button_position_on_me).isEnabled = false
                Snackbar.make(requireView(), "Location permissions not granted", Snackbar.LENGTH_LONG).show()
            } else {
                requireView().findViewById<AppCompatImageButton>(R.id.button_position_on_me).alpha = 1f
                requireView().findViewById<AppCompatImageButton>(R.id.button_position_on_me).isEnabled = true
            }
        }
    }

    /**
     * Hides the main toolbar, replaces the network listeners with snackbar ones, observes results,
     * loads the history and restores the UI. Without the restore flag the tab is forced to the
     * saved genere and the button state is recomputed. With it only the data is restored, since
     * restoreSearchData then clicks show-results itself.
     */
    override fun onResume() {
        super.onResume()
        
        // as? lets any other host activity skip the toolbar change.
        with(requireActivity() as? MainActivity) {
            this?.getToolbar()?.let {
                with(it) {
                    visibility = View.GONE
                    navigationIcon?.setVisible(true, true)
                }
            }
        }

        NetworkMonitor.instance.apply {
            // Clearing first drops listeners left by other screens, so only this fragment reacts
            // to connection changes until onPause.
            clearListeners()
            addListener(object : NetworkMonitor.NetworkListener {
                override fun onNetworkLost(network: Network?) {
                    Snackbar.make(requireView(), "Connection lost", Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok) {}
                        .show()
                }

                override fun onNetworkAvailable(network: Network) {
                    Snackbar.make(requireView(), "Connection seems to be back...", Snackbar.LENGTH_LONG).show()
                }

                override fun onNetworkUnavailable() {
                    Snackbar.make(requireView(), "Connection lost", Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok) {}
                        .show()
                }
            })
        }

        val searchRepository = SearchSingletons.repository

        // Osserva i risultati
        searchRepository.searchResults.observe(this) { searchResults ->
            onMapResultsUpdated(searchResults)
        }

        // Load the history
        searchRepository.loadSearchHistory()

        arguments?.getBoolean(ExtraKeys.restoreSearchKey(), false)?.takeIf { it == true }?.let {
            restoreSearchData(false)
        } ?: run {
            restoreSearchData(true)
            updateShowResultsState()
        }

        // Osserva la history
        searchRepository.searchHistory.observe(this) { recentSearches -> onRecentSearchesUpdated(recentSearches) }
    }

    /**
     * Undoes what onResume registered: both observers and the network listeners.
     */
    override fun onPause() {
        super.onPause()

        val searchRepository = SearchSingletons.repository

        searchRepository.searchHistory.removeObservers(this)
        searchRepository.searchResults.removeObservers(this)

        NetworkMonitor.instance.clearListeners()
    }
}
