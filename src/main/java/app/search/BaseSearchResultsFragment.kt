/*
 * Abstract base fragment for search result screens: it shows a filters menu item whose title
 * carries the active filter count, opens the advanced filters activity, and builds a summary line
 * from result counts. onCreate registers the result launcher, and onCreateOptionsMenu inflates the
 * menu, keeps the filters item and wires its click to that launcher. When the activity returns
 * RESULT_OK, subclasses are notified through onFiltersApplied. The filters title is read from
 * MapBoundsSearch.searchParameters when the menu is created and again on each onStart. Subclasses
 * also share the protected state declared here, such as the lock, busy flag, search view and
 * bottom sheet behavior.
 */
package app.search

import com.elmebex.astegiudiziarie.R

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.Fragment

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
import com.elmebex.astegiudiziarie.ui.home.AdvancedSearchFiltersActivity
import com.elmebex.astegiudiziarie.ui.home.AdvancedSearchFragment
import com.elmebex.astegiudiziarie.ui.home.MainActivity

import constants.ExtraKeys

import java.util.concurrent.locks.ReentrantLock

abstract class BaseSearchResultsFragment : Fragment() {
    protected val lock = ReentrantLock()

    protected var miniPreviewAdapter: Any? = null

    protected lateinit var searchView: SearchView
    protected var selectionMode = false
    protected lateinit var bottomSheetBehavior: BottomSheetBehavior<LinearLayout>
    protected val peekHeight = 380
    protected val requestCode = 9234
    protected var busy = false

    private var filtersMenuItem: MenuItem? = null
    private lateinit var advancedFiltersLauncher: ActivityResultLauncher<Intent>

    /**
     * Called only after the advanced filters activity finishes with RESULT_OK, so subclasses can
     * react to the changed search parameters.
     */
    abstract fun onFiltersApplied()

    /**
     * Uses a safe call, so this does nothing before the menu is created. With 0 active filters the
     * title is the plain filters string; with 3 it becomes that string followed by " (3)".
     */
    fun updateFiltersTitle() {
        val activeFilters = MapBoundsSearch.searchParameters.countFilters()
        filtersMenuItem?.title = if (activeFilters == 0) {
            getString(R.string.filters)
        } else {
            String.format("%s (%d)", getString(R.string.filters), activeFilters)
        }
    }

    // Picks the summary text from the counts of geolocalized and ungeolocalized results.
    protected fun buildResultsSummary(
        results: ArrayList<MapSearchResult>,
        mapSearchResultsCount: Int,
        ungeolocalizedCount: Int,
        selectionMode: Boolean
    ): String {
        // The default is kept when results is empty. The branches are tested in order and the
        // first match wins. For example, counts 0 and 1 pick the one-result string with no number
        // filled in.
        var message = getString(R.string.no_results)
        if (results.isEmpty()) {
            // nothing to do!!
        } else if (mapSearchResultsCount == 0 && ungeolocalizedCount == 1) {
            message = getString(
                if (selectionMode) {
                    R.string.mini_preview_one_geolocalized_result_selected
                } else {
                    R.string.mini_preview_one_geolocalized_result
                }
            )
        } else if (mapSearchResultsCount == 0 && ungeolocalizedCount > 0) {
            message = if (selectionMode) {
                String.format(
                    getString(R.string.mini_preview_n_results_not_geolocalized_selected),
                    ungeolocalizedCount
                )
            } else {
                String.format(
                    getString(R.string.mini_preview_n_results_not_geolocalized),
                    ungeolocalizedCount
                )
            }
        } else if (mapSearchResultsCount == 1 && ungeolocalizedCount == 0) {
            val oneResultMessage = getString(
                if (selectionMode) {
                    R.string.one_result_selected
                } else {
                    R.string.one_result
                }
            )
            message = oneResultMessage
        } else if (mapSearchResultsCount > 0 && ungeolocalizedCount == 0) {
            message = if (selectionMode) {
                String.format(
                    getString(R.string.mini_preview_n_results_selected),
                    results.size
                )
            } else {
                String.format(getString(R.string.mini_preview_n_results), results.size)
            }
        } else if (mapSearchResultsCount > 0 && ungeolocalizedCount == 1) {
            message = if (selectionMode) {
                String.format(
                    getString(R.string.n_results_of_which_one_ungeolocalized_selected),
                    results.size
                )
            } else {
                String.format(
                    getString(R.string.n_results_of_which_one_ungeolocalized),
                    results.size
                )
            }
        } else if (mapSearchResultsCount > 0 && ungeolocalizedCount > 0) {
            message = if (selectionMode) {
                String.format(
                    getString(R.string.n_results_of_which_n_ungeolocalized_selected),
                    results.size,
                    ungeolocalizedCount
                )
            } else {
                String.format(
                    getString(R.string.n_results_of_which_n_ungeolocalized),
                    results.size,
                    ungeolocalizedCount
                )
            }
        } else {
            // Reached when results is not empty but both counts are 0, or when a count is
            // negative. The sum is shown, so counts 0 and 0 print 0.
            message = if (selectionMode) {
                String.format(
                    getString(R.string.mini_preview_n_results_selected),
                    mapSearchResultsCount + ungeolocalizedCount
                )
            } else {
                String.format(
                    getString(R.string.mini_preview_n_results),
                    mapSearchResultsCount + ungeolocalizedCount
                )
            }
        }
        return message
    }

    private fun onAdvancedFiltersResult(result: ActivityResult) {
        // Other result codes, such as a cancel, leave the fragment untouched.
        if (result.resultCode == Activity.RESULT_OK) {
            onFiltersApplied()
        }
    }

    private fun onAdvancedFiltersClicked(item: MenuItem): Boolean {
        // The results mode extra tells the filters screen it was opened from results. Returning
        // false leaves the click unconsumed, so normal menu dispatch still runs.
        advancedFiltersLauncher.launch(
            Intent(requireActivity(), AdvancedSearchFiltersActivity::class.java).putExtra(
                ExtraKeys.searchScreenModeExtra,
                AdvancedSearchFragment.SearchScreenMode.results
            )
        )
        return false
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only forwards to the superclass; filter results arrive through advancedFiltersLauncher
        // instead.
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registration must happen before the fragment reaches STARTED, otherwise
        // registerForActivityResult throws IllegalStateException. That is why it is done in
        // onCreate and not in the click handler.
        advancedFiltersLauncher = registerForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) { result ->
            onAdvancedFiltersResult(result)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_search_results, menu)
        // The save search action from the shared menu resource is hidden on this screen.
        menu.findItem(R.id.action_save_search)?.isVisible = false
        menu.findItem(R.id.action_advanced_filters)?.also { item ->
            filtersMenuItem = item
            // iconTintList exists from API 26. Setting it to null removes the tint so the icon
            // keeps its own colors.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                item.iconTintList = null
            }
            updateFiltersTitle()
            item.setOnMenuItemClickListener { onAdvancedFiltersClicked(it) }
        }
    }

    override fun onStart() {
        super.onStart()
        // Refreshes the count each time the fragment starts, so changes made to the search
        // parameters on another screen show up when it returns.
        updateFiltersTitle()
    }

    /**
     * The value is looked up again on each access. It requires the fragment to be attached to a
     * MainActivity: requireActivity throws when detached and the cast throws for any other host.
     */
    protected val titleTextView: TextView?
        get() {
            val activity = requireActivity() as MainActivity
            return activity.findViewById<Toolbar>(com.elmebex.astegiudiziarie.R.id.toolbar)
                .findViewById(R.id.title_tv)
        }
}
