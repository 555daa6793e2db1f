/*
 * Base for onboarding screens that adds a skip menu item and calls the hooks subclasses provide.
 * onViewCreated turns on the options menu and then calls setupViews once, while onStart calls
 * refreshContent each time the fragment starts.
 */
package app.ui.base

import com.elmebex.astegiudiziarie.R
import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import app.search.SearchSingletons

/***
 * Base fragment with skip menu option
 */
abstract class BaseOnboardingFragment : Fragment() {
    abstract fun setupViews()
    abstract fun refreshContent()

    /**
     * Null until onCreateOptionsMenu runs; subclasses can read it but only this class sets it.
     */
    protected var menuItem : MenuItem? = null
        private set

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.skip, menu)
        val menuItem = menu.findItem(R.id.action_skip)
        setMenuVisibility(true)
        menuItem.setOnMenuItemClickListener { item -> onSkipMenuItemClicked(item) }
        this.menuItem = menuItem
    }

    private fun onSkipMenuItemClicked(item: MenuItem): Boolean {
        skipToMainActivity()
        // Returning false leaves the click unconsumed, so normal menu dispatch may still see it.
        return false
    }

    override fun onStart() {
        super.onStart()
        refreshContent()
    }

    /**
     * The shared search is reset to an empty SearchParameters, MainActivity is started with no
     * extras, onboardingVisited is set to true in the default preferences, and the host activity
     * finishes so Back does not return to onboarding.
     */
    private fun skipToMainActivity() {
        // set an empty search
        SearchSingletons.searchRepository.searchParameters = SearchParameters()
        // navigate to main activity without conferring extras
        val intentToMain = Intent(requireActivity(), MainActivity::class.java)
        requireActivity().startActivity(intentToMain)
        // set flag onboarding visited
        PreferenceManager.getDefaultSharedPreferences(OIApplication.context).edit()
            .putBoolean("onboardingVisited", true)
            .apply()
        // finish
        requireActivity().finish()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        setHasOptionsMenu(true)
        super.onViewCreated(view, savedInstanceState)
        setupViews()
    }
}
