/*
 * Shows a list of News items, passed in the intent as a parcelable list, in a recycler view under
 * a toolbar. The list and its adapter are built lazily, on first access during onStart. Every
 * start logs a screen view and then binds the recycler again, reusing the same adapter instance.
 * The toolbar's navigation button closes the screen with RESULT_CANCELED.
 */
package com.elmebex.astegiudiziarie.ui.news

import android.annotation.SuppressLint
import android.app.Activity
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.NewsAdapter
import com.google.android.gms.common.util.DeviceProperties
import com.google.firebase.analytics.FirebaseAnalytics
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.model.News
import constants.PreferenceKeys

class NewsList : AppCompatActivity() {

    val analytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(this)
    }

    private val TAG = NewsList::class.java.simpleName

    @SuppressLint("SourceLockedOrientationActivity")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Same rule as the launcher: portrait only when DeviceProperties.isTablet returns false.
        if (!DeviceProperties.isTablet(resources)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_simple_recycler_view)
        setSupportActionBar(findViewById(R.id.toolbar))

        // Toolbar navigation is the cancel path; it ends the screen with RESULT_CANCELED.
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { v: View ->
            setResult(Activity.RESULT_CANCELED)
            finish()
        }
    }

    @Suppress("UNCHECKED_CAST")
    val newsList: ArrayList<News> by lazy {
        // The caller must supply the list under newsListKey, because a missing extra makes this
        // non-null cast throw on first access.
        intent.getParcelableArrayListExtra<News>(PreferenceKeys.newsListKey()) as ArrayList<News>
    }

    val adapter: NewsAdapter by lazy {
        // The click callback passed to the adapter has an empty body, so this screen does nothing
        // in response to a tap.
        NewsAdapter(newsList.toTypedArray()) { news: News ->

        }
    }

    override fun onStart() {
        super.onStart()
        analytics.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            bundleOf(
                FirebaseAnalytics.Param.SCREEN_NAME to "Lista News",
                FirebaseAnalytics.Param.SCREEN_CLASS to NewsList::class.java.simpleName
            )
        )
        // This runs on every start, so returning to the screen rebinds the layout manager and the
        // same lazy adapter.
        setupRecyclerView()
    }

    private fun setupRecyclerView() {
        // A new LinearLayoutManager, built on the application context, replaces the previous one
        // on each start.
        val layoutManager = LinearLayoutManager(OIApplication.instance())

        findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            // The divider is added on the first start only; later starts find it in place.
            if (itemDecorationCount == 0) addItemDecoration(DividerItemDecoration(this@NewsList, DividerItemDecoration.VERTICAL))
            this.adapter = this@NewsList.adapter
        }
    }

}
