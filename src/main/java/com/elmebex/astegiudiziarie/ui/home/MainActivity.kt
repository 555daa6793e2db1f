/*
 * Hosts the main navigation: a toolbar and a bottom navigation bar bound to one NavController over
 * four top-level destinations (search, followed auctions, saved searches and settings). On each
 * start it logs a screen view, asks NewsHelper for the latest news and opens NewsList when there
 * is any, and checks the launching intent for an idLotto extra; onNewIntent repeats that check for
 * a new intent. An idLotto loads the lot through SchedaDettaglioModel and opens
 * SchedaDettaglioActivity, or shows the error in a snackbar. A RESULT_OK from screens started with
 * the three request codes brings the app back to the matching destination.
 */
package com.elmebex.astegiudiziarie.ui.home

import com.elmebex.astegiudiziarie.R
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.navigation.NavController
import androidx.navigation.findNavController
import androidx.navigation.ui.AppBarConfiguration
import androidx.navigation.ui.NavigationUI
import androidx.navigation.ui.setupWithNavController
import com.google.android.gms.common.util.DeviceProperties
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.elmebex.astegiudiziarie.R.id
import com.elmebex.astegiudiziarie.comms.helper.NewsHelper
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.model.News
import com.elmebex.astegiudiziarie.ui.news.NewsList
import constants.PreferenceKeys
import app.helpers.InAppUpdate

class MainActivity : AppCompatActivity() {

    /**
     * Created on first use, which is the first time onStart logs a screen view.
     */
    val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }

    val tag = MainActivity::class.java.simpleName

    private lateinit var navController: NavController

    /**
     * Request codes that onActivityResult maps to a destination; a RESULT_OK from one of them
     * navigates there, and other codes are ignored.
     */
    private val savedSearchesRequestCode = 3294
    private val followedAuctionsRequestCode = 3295
    private val settingsRequestCode = 2935

    private fun onNavigationItemSelected(item: MenuItem): Boolean {
        val navId = when (item.itemId) {
            R.id.navigation_search -> R.id.navigation_search
            R.id.navigation_followed_auctions -> R.id.navigation_followed_auctions
            R.id.navigation_saved_searches -> R.id.navigation_saved_searches
            R.id.navigation_settings -> R.id.navigation_settings
            else -> return false
        }
        navController.navigate(navId)
        return false
    }

    private fun onNavigationReselected(@Suppress("UNUSED_PARAMETER") item: MenuItem) {
    }

    /**
     * Reads idLotto from the current intent. A value that is not a number makes toLong throw,
     * which is caught and printed, so nothing opens. With a number, getScheda runs, and its
     * callback either starts SchedaDettaglioActivity with no extras or shows the error's text in a
     * long snackbar over the content view.
     */
    private fun handleIntentExtras() {
        intent?.extras?.getString("idLotto")?.let { idLotto ->
            try {
                SchedaDettaglioModel.getScheda(
                    idLotto = idLotto.toLong(),
                    callback = { _, error ->
                        if (error == null) {
                            startActivity(
                                Intent(
                                    this,
                                    SchedaDettaglioActivity::class.java
                                )
                            )
                        } else {
                            val view = window.decorView.findViewById<View>(android.R.id.content)
                            val snackbar = Snackbar.make(
                                view,
                                error.toString(),
                                Snackbar.LENGTH_LONG
                            )
                            snackbar.show()
                        }
                    }
                )
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            } finally {
                // idLotto is removed even after a failure, so onStart does not open the same lot,
                // or retry a bad id, every time.
                this.intent.removeExtra("idLotto")
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Only phones are locked to portrait.
        if (!DeviceProperties.isTablet(this.resources)) {
            this.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_main)

        val toolbar = findViewById<Toolbar>(id.toolbar)
        setSupportActionBar(toolbar)

        navController = findNavController(R.id.nav_host_fragment)

        // These four ids are top-level destinations, so the toolbar shows no Up arrow on any of
        // them.
        val appBarConfig = AppBarConfiguration.Builder(
            R.id.navigation_search,
            R.id.navigation_followed_auctions,
            R.id.navigation_saved_searches,
            R.id.navigation_settings
        ).build()

        NavigationUI.setupWithNavController(toolbar, navController, appBarConfig)
        findViewById<BottomNavigationView>(id.bottom_nav_view).setupWithNavController(navController)

        toolbar.setupWithNavController(navController, appBarConfig)
        NavigationUI.setupWithNavController(findViewById<BottomNavigationView>(id.bottom_nav_view), navController)

        // These listeners are set last, so the item-selected one replaces the one that
        // setupWithNavController installed, and bottom-bar taps go through
        // onNavigationItemSelected.
        findViewById<BottomNavigationView>(id.bottom_nav_view).apply {
            setOnItemReselectedListener(this@MainActivity::onNavigationReselected)
            setOnItemSelectedListener(this@MainActivity::onNavigationItemSelected)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // The new intent replaces the one the activity was started with, so its extras are read.
        setIntent(intent)
        handleIntentExtras()
    }

    override fun onResume() {
        super.onResume()
        // The update check runs on every resume; its status is not used here.
        InAppUpdate.checkForUpdate(true, this) {
                status ->
        }
    }

    override fun onStart() {
        super.onStart()

        analytics.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            bundleOf(
                FirebaseAnalytics.Param.SCREEN_NAME to "Schermata principale",
                FirebaseAnalytics.Param.SCREEN_CLASS to MainActivity::class.java.simpleName
            )
        )

        // The news check runs on every start. A non-empty list opens NewsList with the items
        // copied into an ArrayList extra; an error is only logged.
        NewsHelper.getLatestNews() { res, err ->
            if (err != null) {
                Log.w(tag, err.toFullErrorString())
            } else {
                if (!res.isNullOrEmpty()) {
                    startActivity(Intent(this, NewsList::class.java).apply {
                        putParcelableArrayListExtra(PreferenceKeys.ExtraKeys.newsKey(), res.toCollection(ArrayList<News>()))
                    })
                }
            }
        }

        // Checked on every start; because the extra is removed once handled, a later start with
        // the same intent opens nothing.
        handleIntentExtras()
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == settingsRequestCode) {
                navController.navigate(R.id.navigation_settings)
            } else if (requestCode == savedSearchesRequestCode) {
                navController.navigate(R.id.navigation_saved_searches)
            } else if (requestCode == followedAuctionsRequestCode) {
                navController.navigate(R.id.navigation_followed_auctions)
            }
        }
    }

    /**
     * Looks the toolbar up again on each call instead of keeping a reference.
     */
    fun getToolbar() = findViewById<Toolbar>(id.toolbar)

}
