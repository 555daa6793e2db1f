/*
 * Lets the user type a place name, shows up to ten geocoded addresses in a list, and returns the
 * user's choice to the caller as an activity result. Each change to the text restarts a 750 ms
 * timer on a main-thread handler. When the timer fires, performSearch reads the query, asks the
 * geocoder in the background and posts the results back to the adapter on the UI thread. Picking
 * an address, or the adapter's other action, finishes with RESULT_OK through the two handler
 * objects; the toolbar navigation icon finishes with RESULT_CANCELED.
 */
package com.elmebex.astegiudiziarie.ui.zoom

import com.elmebex.astegiudiziarie.R
import app.adapter.AddressSearchAdapter
import app.network.BackgroundExecutor
import android.app.Activity
import android.location.Geocoder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.MenuItem
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import com.google.android.material.snackbar.Snackbar
import com.elmebex.astegiudiziarie.OIApplication
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.util.Locale

class AddressSearchActivity : AppCompatActivity() {

    private val logTag = AddressSearchActivity::class.java.simpleName

    private val toolbar by lazy { findViewById<Toolbar>(R.id.toolbar) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recycler_view) }
    private val searchView by lazy { findViewById<SearchView>(R.id.search_view) }

    /**
     * The adapter starts with an empty list. The two handler objects keep a reference to this
     * activity so they can set its result and finish it; the adapter decides when to call them.
     */
    private val adapter by lazy {
        AddressSearchAdapter(
            arrayOf(),
            AddressSelectedHandler(this),
            FinishWithFlagHandler(this),
            this
        )
    }

    /**
     * Null on devices with no geocoder backend; performSearch then treats every search as finding
     * nothing.
     */
    val geocoder by lazy { when (Geocoder.isPresent()) {
        true -> Geocoder(this, Locale.getDefault())
        false -> null
    }}

    /**
     * Bound to the main looper: the debounced search starts on the UI thread, and its geocoder
     * lookup runs in the background.
     */
    val handler = Handler(Looper.getMainLooper())

    /**
     * A single shared instance, so that removeCallbacks can match it by identity and cancel the
     * one pending search.
     */
    val searchRunnable = Runnable {
        performSearch(this)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_address_search)
        setSupportActionBar(toolbar)
        toolbar.setNavigationOnClickListener { onCancelClick(this, it) }
        setupRecyclerView()
        setupSearchView()
    }

    /**
     * No menu items are handled here; every item goes to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            else -> super.onOptionsItemSelected(item)
        }
    }

    companion object {
        /**
         * Exposed through getRequestCode; nothing in this class reads it.
         */
        private val requestCode = 18743
        fun getRequestCode() = requestCode
    }

    private fun setupRecyclerView() {
        val linearLayoutManager = LinearLayoutManager(
            OIApplication.instance()
        )
        // Tells the RecyclerView that its own size does not depend on the adapter's content, so a
        // data change does not force a full relayout.
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        recyclerView.adapter = adapter
    }

    private fun onCancelClick(activity: AddressSearchActivity, view: View) {
        activity.setResult(Activity.RESULT_CANCELED)
        activity.finish()
    }

    private fun performSearch(activity: AddressSearchActivity) {
        // A query that is empty or only spaces does nothing and leaves the previous results on
        // screen. The untrimmed query is the one sent to the geocoder.
        if (activity.searchView.query.toString().trim().isNotEmpty()) {
            Log.d(activity.logTag, "Searching ${activity.searchView.query}")
            val query = activity.searchView.query.toString()
            // The geocoder may wait on the network, so it is asked off the UI thread and the list
            // is updated back on it.
            BackgroundExecutor.runInBackground {
                try {
                    // At most 10 matches are requested. A null geocoder or a null result gives an
                    // empty array, which clears the list.
                    val found = activity.geocoder?.getFromLocationName(
                        query,
                        10
                    )?.toTypedArray() ?: arrayOf()
                    activity.runOnUiThread {
                        // The whole array is replaced, and notifyDataSetChanged redraws every row
                        // because no per-item difference is computed.
                        activity.adapter.items = found
                        activity.adapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    // Any failure, such as an I/O error from the geocoding service, shows a long
                    // snackbar and leaves the list unchanged.
                    activity.runOnUiThread {
                        Snackbar.make(
                            activity.findViewById(android.R.id.content),
                            activity.getString(R.string.service_not_available_try_later),
                            Snackbar.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

    private fun setupSearchView() {
        // Opens the search field already expanded, so the user can type at once.
        searchView?.setIconified(false)
        searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String?): Boolean {
                // Debounce: restart the delayed search on every change
                handler.removeCallbacks(searchRunnable)
                // Example: typing four letters 200 ms apart cancels three pending searches and
                // runs one, 750 ms after the last letter.
                handler.postDelayed(searchRunnable, 750)
                return false
            }

            override fun onQueryTextSubmit(query: String?): Boolean {
                // Submitting does not start an immediate search; returning false leaves the
                // default submit handling to the SearchView.
                return false
            }
        })
    }

}
