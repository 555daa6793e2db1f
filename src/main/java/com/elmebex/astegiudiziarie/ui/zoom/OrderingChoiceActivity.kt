/*
 * Shows the available result orderings as a list and returns the one the user taps to the calling
 * activity. The list and its preselected entry are built lazily the first time the adapter is
 * read, which happens in setupRecyclerView after the layout is set. The selected flag lives on the
 * shared Order enum constants, so a tap or back press clears it before finishing. A tap returns
 * RESULT_OK with the chosen Order under selectionExtra, and back or the toolbar's navigation
 * button returns RESULT_CANCELED.
 */
package com.elmebex.astegiudiziarie.ui.zoom

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.OrderAdapter
import app.search.MapBoundsSearch
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.Order
import constants.ExtraKeys

class OrderingChoiceActivity : AppCompatActivity() {

	private val adapterLazy = lazy {
		// The Order constants are shared across the app, so a flag left from an earlier visit is
		// cleared before the current choice is marked.
		Order.values().forEach { it.selected = false }

		val favorite = intent.getBooleanExtra(ExtraKeys.favoriteOrderingExtra, false)

		var selection: Order? = null
		// The extra chooses the favourite-auction orderings, matched against the user's
		// idOrdinamentoPreferiti, or the general orderings, matched against the search's orderBy;
		// when there is no user or no id matches, nothing is preselected.
		val source = if(favorite) {
			Order.orderingValuesForFavoriteAuctions.also { orderingValues ->
				selection = orderingValues.firstOrNull { UserHelper.user?.userInfo?.idOrdinamentoPreferiti == it.id }
				selection?.selected = true
			}
		} else {
			Order.orderingValues.also { orderingValues ->
				selection = orderingValues.firstOrNull { it.id == MapBoundsSearch.searchViewModel.searchParameters.orderBy }
				selection?.selected = true
			}
		}
		// A tap clears every flag again and hands the tapped Order back to the caller.
		OrderAdapter(source) {
			Order.values().forEach { it.selected = false }
			setResult(Activity.RESULT_OK, Intent().putExtra(ExtraKeys.selectionExtra, it))
			finish()
		}
	}

	private val adapter get() = adapterLazy.value

	private fun setupRecyclerView() {

		val context = OIApplication.appContext

		val linearLayoutManager = LinearLayoutManager(context)
		findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
		findViewById<RecyclerView>(R.id.recycler_view).layoutManager = linearLayoutManager
		findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
		findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
	}

	/**
	 * Back cancels the choice and leaves no Order marked.
	 */
	override fun onBackPressed() {
		Order.values().forEach { it.selected = false }
		setResult(Activity.RESULT_CANCELED)
		finish()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_simple_recycler_view)

		val toolbar = findViewById<Toolbar>(R.id.toolbar)

		setSupportActionBar(toolbar)

		toolbar.setTitle(R.string.order_results_by)
		toolbar.setNavigationOnClickListener {
			setResult(Activity.RESULT_CANCELED)
			finish()
		}

		setupRecyclerView()
	}

	companion object
}
