/*
 * Hosts a list of search results that a subclass finishes wiring through bindViews, backed by the
 * shared SearchSingletons.searchViewModel. Results flow from the view model's searchResults
 * LiveData into onResultsChanged, which refills resultsAdapter, scrolls to the top and rewrites
 * the results_count label. Searches start from search(), after the ordering screen or after an
 * address or filter change, and always read and write the same shared searchParameters. Tapping a
 * result either opens an external http link or fetches the detail sheet and opens
 * SchedaDettaglioActivity. The launchers are registered in onCreateView, and view lookups require
 * onViewCreated to have run first.
 */
package app.search

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.MapResultsAdapter2
import constants.ExtraKeys
import app.helpers.LoginDialogHelper
import app.network.KeyboardUtils
import com.google.android.gms.common.util.DeviceProperties
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.RicercaSalvataHelper
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
import com.elmebex.astegiudiziarie.comms.model.Order
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import com.elmebex.astegiudiziarie.ui.home.AdvancedSearchFiltersActivity
import com.elmebex.astegiudiziarie.ui.home.AdvancedSearchFragment
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import com.elmebex.astegiudiziarie.ui.home.SchedaDettaglioActivity
import com.elmebex.astegiudiziarie.ui.home.SearchResultsFragment
import com.elmebex.astegiudiziarie.ui.user.UserHostActivity
import com.elmebex.astegiudiziarie.ui.zoom.AddressSearchActivity
import com.elmebex.astegiudiziarie.ui.zoom.OrderingChoiceActivity

abstract class AbstractSearchResultsFragment: Fragment() {

    /**
     * Registered in onCreateView; it starts UserHostActivity, and a RESULT_OK result goes to
     * onLoginResult, which saves the search.
     */
    private lateinit var loginLauncher: ActivityResultLauncher<Intent>
    /**
     * Points to whichever menu item was assigned last in onCreateOptionsMenu; updateFiltersTitle
     * writes the filter count into its title.
     */
    private var filtersMenuItem: MenuItem? = null
    protected val firebaseAnalytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(requireContext())
    }
    private var searchView: SearchView? = null
    /**
     * Assigned in onCreateView; it opens OrderingChoiceActivity, and the result is handled by
     * onOrderingResult.
     */
    lateinit var orderingLauncher: ActivityResultLauncher<Intent>
    private val TAG = AbstractSearchResultsFragment::class.java.simpleName
    /**
     * Starts as true and is not read here.
     */
    protected var filtersApplied = true

    /**
     * Built lazily on first access and calls requireView, so it must not be touched before the
     * view exists; setupRecyclerView is the first access in the normal flow.
     */
    val resultsAdapter: MapResultsAdapter2 by lazy {

        val adapter = MapResultsAdapter2(ArrayList<MapSearchResult>()) { result ->
            if (result.miniPreview?.urlSchedaDettagliata?.startsWith("http", true) == true) {
                // FLAG_ACTIVITY_NEW_TASK starts the viewer as its own task.
                val intent = Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent.setData(Uri.parse(result.miniPreview!!.urlSchedaDettagliata)))
            } else {
                // idLotto!! throws if the result has no lot id; the callback runs later, so the
                // view check below is needed before any view or activity access.
                SchedaDettaglioModel.getScheda(result.idLotto!!) { scheda, error ->
                    scheda?.miniPreview = result.miniPreview
                    // The user may have left the screen before the answer came.
                    if (view == null) return@getScheda
                    if (error == null) {
                        // A missing lot or typology passes -1; when the helper returns null, the
                        // null branch ends the callback and nothing opens.
                        when (TipologiaBeneHelper.genderFromTypology(
                            scheda?.lotto?.idTipologia ?: -1
                        )) {
                            TipologiaBene.GENDER.IMMOBILI -> {
                                val intent = Intent(requireActivity(), SchedaDettaglioActivity::class.java)
                                startActivity(intent)
                            }
                            TipologiaBene.GENDER.MOBILI,
                            TipologiaBene.GENDER.IMMATERIALI,
                            TipologiaBene.GENDER.AZIENDE -> {
                                val intent = Intent(requireActivity(), SchedaDettaglioActivity::class.java)
                                startActivity(intent)
                            }
                            null -> return@getScheda
                        }
                    } else {
                        // requireView is safe here because the callback already returned when view
                        // was null.
                        Snackbar.make(requireView(), error.toFullErrorString(), Snackbar.LENGTH_LONG).show()
                    }

                }

            }

        }

        // copiamo nell'adapter i risultati già presenti
        val results = SearchSingletons.searchViewModel.searchResults.value
        if (results != null) {
            // toCollection appends the current results into the adapter's own list, so a fragment
            // recreated after a search shows them straight away.
            results.toCollection(adapter.getResults())
        }

        // aggiorniamo lo svolazzo
        val resultsCount = requireView().findViewById<TextView>(R.id.results_count)

        // A null LiveData value counts as 0, so the label reads no_results before any search has
        // run.
        val n = SearchSingletons.searchViewModel.searchResults.value?.size ?: 0
        resultsCount.text = when(n) {
            0 -> getString(R.string.no_results)
            1 -> getString(R.string.one_result)
            else -> {
                // For example, with 5 results the n_results format string receives 5 as its
                // argument.
                String.format(getString(R.string.n_results), n)
            }
        }

        return@lazy adapter
    }

    abstract fun bindViews()

    /**
     * Its parameter makes it usable as a View.OnClickListener method reference in onResume.
     */
    private fun openAddressSearch(view: View) {
        // The result comes back through onActivityResult with SearchResultsFragment's request
        // code, not through a launcher.
        startActivityForResult(Intent(
            requireActivity(),
            AddressSearchActivity::class.java
        ), SearchResultsFragment.getRequestCode())
    }

    private fun onResultsChanged(results: Array<MapSearchResult>) {
        // An empty array empties the list, and the count label below changes to no_results.
        updateResults(results)
        // aggiorniamo lo svolazzo
        val resultsCount = requireView().findViewById<TextView>(R.id.results_count)

        // The 0 and 1 cases use the array that was passed in, while the plural case reads the
        // count from the view model's current value.
        resultsCount.text = when(results.size) {
            0 -> getString(R.string.no_results)
            1 -> getString(R.string.one_result)
            else -> {
                val sz = SearchSingletons.searchViewModel.searchResults.value?.size ?: 0
                String.format(getString(R.string.n_results), sz)
            }
        }
    }

    /**
     * The title is refreshed first so the filter count matches the parameters being searched;
     * results arrive through the LiveData observer, and the callback only reports errors.
     */
    fun search() {
        updateFiltersTitle()
        SearchSingletons.searchViewModel.searchCurrent { error ->
            if (error != null) {
                // requireActivity throws if the fragment has been detached by the time the
                // callback runs.
                Toast.makeText(requireActivity(), error.toFullErrorString(), Toast.LENGTH_LONG).show()
            }
        }
    }


    private fun saveSearch() {

        // The shared parameter object itself is passed, so the saved search reflects whatever
        // filters, address and order are currently set.
        val searchParameters = SearchSingletons.searchViewModel.searchParameters

        // The helper shows a dialog that asks for a description before saving, and the lambda
        // reports the outcome as a Toast.
        RicercaSalvataHelper.saveRicercaSalvataWithDescriptionDialog(searchParameters,
            { _, error ->
                when (error) {
                    null -> {
                        Toast.makeText(
                            requireActivity(),
                            "Search saved successfully",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                    else -> Toast.makeText(
                        requireActivity(),
                        error.toFullErrorString(),
                        Toast.LENGTH_LONG
                    ).show()
                }
            },
            requireActivity() as AppCompatActivity)
    }

    private fun performSearch() {
        // The cast requires the host to be an AppCompatActivity.
        KeyboardUtils.hideKeyboard((requireActivity() as AppCompatActivity))
        // senza SearchView la query diventa "null" e la ricerca parte comunque
        if (searchView?.query.toString().trim().isNotEmpty()) {
            // eseguiamo la ricerca
            Log.d(TAG, "Searching ${searchView?.query}")
            // Runs only when the trimmed query text is not blank.
            search()
        }
    }

    private fun updateResults(results: Array<MapSearchResult>) {
        // aggiorniamo l'adapter (an empty result set empties the list too)
        val listResults = resultsAdapter.getResults()
        // The adapter keeps one list instance: it is cleared and refilled instead of replaced, and
        // notifyDataSetChanged then redraws every row.
        listResults.clear()
        listResults.addAll(results)
        resultsAdapter.notifyDataSetChanged()
        val rv = requireView().findViewById<RecyclerView>(R.id.recycler_view)
        // GridLayoutManager extends LinearLayoutManager, so this cast holds for both the tablet
        // and the phone layout.
        val lm = rv.layoutManager as LinearLayoutManager
        // Each new result set starts at the first item.
        lm.scrollToPositionWithOffset(0, 0)
    }

    private fun setupRecyclerView() {

        // For example, a tablet held in landscape gets a 3-column grid, while any phone gets a
        // single-column list.
        val lm = if (DeviceProperties.isTablet(resources)) {
            // è un tablet: 2 colonne in verticale, altrimenti 3
            val nCol = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT)
                2 else 3
            GridLayoutManager(requireContext(), nCol)
        } else {
            // telefono
            LinearLayoutManager(OIApplication.appContext())
        }

        val view = requireView()
        // The safe call skips setup silently if the layout has no recycler_view.
        view.findViewById<RecyclerView>(R.id.recycler_view)?.apply {
            // setHasFixedSize tells RecyclerView that content changes do not resize the
            // RecyclerView itself.
            setHasFixedSize(true)
            layoutManager = lm
            adapter = resultsAdapter
        }
    }

    // region IMPLEMENTAZIONE DELLE OPZIONE DEL MENU
    private fun onAdvancedFiltersClick(item: MenuItem): Boolean {
        val intent = Intent(requireActivity(), AdvancedSearchFiltersActivity::class.java)
            .putExtra(ExtraKeys.modeExtraKey(), AdvancedSearchFragment.SearchScreenMode.results)
        // The result comes back through onActivityResult with request code 13467.
        startActivityForResult(intent, 13467)
        // Returning false leaves the click unconsumed, so the normal options-item dispatch still
        // runs afterwards.
        return false
    }

    private fun onSaveSearchClick(item: MenuItem?): Boolean {
        // A logged-out user gets a login dialog first; after a RESULT_OK login, onLoginResult runs
        // saveSearch.
        if (!UserHelper.isUserLogged()) {
            LoginDialogHelper.showLoginDialog(requireActivity()) { doLogin ->

                if (doLogin) {
                    loginLauncher.launch(
                        Intent(requireActivity(), UserHostActivity::class.java)
                    )
                }
            }

        } else {
            saveSearch()
        }
        return false
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_search_results, menu)

        // salva ricerca -- SAVE SEARCH
        menu.findItem(R.id.action_save_search)?.apply {
            // This item is only briefly the filters item, because the advanced-filters item below
            // replaces it, and the save item is then hidden.
            filtersMenuItem = this

            updateFiltersTitle()

            setOnMenuItemClickListener { item ->
                onSaveSearchClick(item)
            }

            // disabilitiamo la voce
            this.isVisible = false

        }

        // FILTRI AVANZATI -- FILTERS
        menu.findItem(R.id.action_advanced_filters)?.apply {
            // When the filters item exists, it is the one whose title updateFiltersTitle keeps
            // current from now on.
            filtersMenuItem = this
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Clearing the tint list draws the icon in its own colours; setIconTintList exists
                // only from API 26.
                setIconTintList(null)
            }
            updateFiltersTitle()
            setOnMenuItemClickListener { item ->
                onAdvancedFiltersClick(item)
            }
        }
    }


    // endregion

    // region NAVIGATION STUFF

    private fun onLoginResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            saveSearch()
        }
    }

    private fun onOrderingResult(result: ActivityResult) {
        if (result.resultCode == Activity.RESULT_OK) {
            // A RESULT_OK result with no data Intent changes nothing.
            result.data // Handle the Intent
                ?.let { data ->
                    val order = data.getSerializableExtra(ExtraKeys.orderExtraKey()) as Order
                    requireView().findViewById<TextView>(R.id.button_ordering).text = order.message
                    // eseguiamo la ricerca
                    SearchSingletons.searchViewModel.searchParameters.orderBy = order.id
                    search()
                }
        }
    }

    // endregion
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Without this call the fragment's onCreateOptionsMenu would not run.
        setHasOptionsMenu(true)

        // mi registro come listener per i risultati
        loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onLoginResult(result)
        }

        orderingLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onOrderingResult(result)
        }

        // The inflated layout has to contain results_count, recycler_view and button_ordering for
        // the lookups elsewhere to succeed.
        return inflater.inflate(R.layout.list_search_results_fragment, container, false)
    }

    override fun onDestroy() {
        super.onDestroy()
        // This removes only observers owned by the fragment; the one added in onViewCreated is
        // tied to viewLifecycleOwner and is removed when the view is destroyed.
        SearchSingletons.searchViewModel.searchResults.removeObservers(this)
    }

    override fun onResume() {
        super.onResume()

        // assegnamo il listener alla toolbar title se esiste
        findToolbarTitle()?.let { tv ->
            tv.text = SearchSingletons.searchViewModel.searchParameters.indirizzoPerDisplay ?: getString(R.string.search_address)
            tv.visibility = View.VISIBLE
            // Tapping the toolbar title opens address search.
            tv.setOnClickListener(this::openAddressSearch)
        }
    }

    override fun onStart() {
        super.onStart()

        // Refreshes the count each time the fragment becomes visible again, for example after the
        // filters screen has changed the parameters.
        updateFiltersTitle()
        // Logs a screen_view event with a fixed screen name and the runtime subclass name as the
        // screen class.
        firebaseAnalytics.logEvent(
            "screen_view", bundleOf(
                "screen_name" to "Risultati su lista",
                "screen_class" to javaClass.simpleName
            )
        )
    }

    override fun onStop() {
        super.onStop()
    }

    // region UI BINDING AND HANDLING

    protected open fun updateFiltersTitle() {
        // For example, 3 active filters give the title "<filters label> (3)", and 0 gives just the
        // label.
        val nFilters = SearchSingletons.searchViewModel.searchParameters.countFilters()
        filtersMenuItem?.apply {
            title = if (nFilters == 0) getString(R.string.filters) else String.format("%s (%d)", getString(R.string.filters), nFilters)
        }
    }

    open fun updateOrderingLabel() {

        val order = Order.getById(SearchSingletons.searchViewModel.searchParameters.orderBy)
        // Reads the order back from the shared parameters, so the button label matches the order
        // used by the next search.
        requireView().findViewById<TextView>(R.id.button_ordering).text = order.message
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Because the owner is viewLifecycleOwner, the current value is delivered only once the
        // view reaches STARTED, which happens after setupRecyclerView has created the adapter.
        SearchSingletons.searchViewModel.searchResults.observe(viewLifecycleOwner) { results ->
            onResultsChanged(results)
        }


        updateOrderingLabel()
        // The ordering choice comes back through orderingLauncher to onOrderingResult.
        view.findViewById<View>(R.id.button_ordering).setOnClickListener {
            orderingLauncher.launch(Intent(requireActivity(), OrderingChoiceActivity::class.java))
        }

        setupRecyclerView()

        // Called last so subclasses bind their views after the list and the ordering button are
        // set up.
        bindViews()

    }

    // endregion

    // region UTILITIES
    fun findToolbarTitle(): TextView? {
        (requireActivity() as MainActivity).findViewById<Toolbar>(R.id.toolbar)?.let { toolbar ->
            toolbar.visibility = View.VISIBLE
            // This also makes the toolbar visible as a side effect, and the host activity must be
            // a MainActivity or the cast throws.
            val tv = toolbar.findViewById<TextView>(R.id.title_tv)
            return tv
        }
        // Reached when the activity has no toolbar view.
        return null
    }
    // endregion

    // region INSTANCE VARIABLES
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Posting this to mainHandler runs performSearch on the UI thread, where its keyboard and view
     * access belong.
     */
    val searchRunnable = Runnable { performSearch() }
    // endregion


}
