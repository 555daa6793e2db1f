/*
 * Hosts AdvancedSearchFragment as a filter screen whose behaviour depends on the SearchScreenMode
 * passed in the launching intent. onCreate reads that mode into parent, uses it to set the toolbar
 * navigation icon, and hands it to the fragment as mode. onBackPressed reads parent again to
 * decide whether back closes the screen. Leaving through the close icon, or with back in home or
 * results mode, reports RESULT_CANCELED to the caller.
 */
package com.elmebex.astegiudiziarie.ui.home

import com.elmebex.astegiudiziarie.R
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.android.gms.common.util.DeviceProperties
import com.elmebex.astegiudiziarie.R.id
import com.elmebex.astegiudiziarie.ui.home.AdvancedSearchFragment.SearchScreenMode
import constants.PreferenceKeys

class AdvancedSearchFiltersActivity : AppCompatActivity() {

    /**
     * Set in onCreate from the intent extra; because it is lateinit, reading it before that
     * throws.
     */
    lateinit var parent: SearchScreenMode

    private fun onNavigationClick(@Suppress("UNUSED_PARAMETER") view: View) {
        setResult(Activity.RESULT_CANCELED)
        finish()
    }

    /**
     * Back only closes the screen in home or results mode; in any other mode super is not called,
     * so back is ignored.
     */
    override fun onBackPressed() {
        when(parent)
        {
            SearchScreenMode.home, SearchScreenMode.results ->
            {
                setResult(Activity.RESULT_CANCELED)
                finish()
            }
            else -> {
                // do nothing
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait; tablets keep the default orientation.
        if (!DeviceProperties.isTablet(this.resources)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_advanced_filters)
        setSupportActionBar(findViewById(id.toolbar))
        findViewById<Toolbar>(id.toolbar).let { toolbar ->
            toolbar.visibility = View.VISIBLE
            // The caller must put a SearchScreenMode under parentKey. If the extra is missing, this cast
            // throws in onCreate. onBackPressed reads this lateinit value.
            parent = intent.getSerializableExtra(PreferenceKeys.ExtraKeys.parentKey()) as SearchScreenMode
            when(parent)
            {
                SearchScreenMode.home -> {
                    toolbar.navigationIcon?.setVisible(true, true)
                    toolbar.navigationIcon = ContextCompat.getDrawable(
                        toolbar.context,
                        R.drawable.ic_close
                    )
                    toolbar.setNavigationOnClickListener { v -> onNavigationClick(v) }
                }
                SearchScreenMode.results -> {
                    toolbar.navigationIcon?.setVisible(false, true)
                    toolbar.navigationIcon = null
                }
                else -> {
                    // do nothing
                }
            }
        }
        // This runs after the toolbar block, so parent is already set when it is copied into the
        // fragment's mode.
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment_caontainer, AdvancedSearchFragment().apply {
                mode = parent
            })
            .commit()
    }

    companion object

}
