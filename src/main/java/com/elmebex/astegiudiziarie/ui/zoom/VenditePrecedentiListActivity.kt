/*
 * Lists the previous sales of a lot passed in by the caller and lets the user highlight at most
 * one of them. The adapter is built lazily from the intent extras and receives two callbacks. The
 * first handles taps on a row. The second takes a row index: -1 clears the highlight, and any
 * other index moves the highlight to that row and scrolls to it. Both callbacks keep the selected
 * flags on the adapter's items and refresh only the rows whose flag changed. Leaving through back
 * or the toolbar returns RESULT_OK with no data.
 */
package com.elmebex.astegiudiziarie.ui.zoom

import android.app.Activity
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.PreviousSalesAdapter
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.model.Lotto
import com.elmebex.astegiudiziarie.comms.model.VenditaPrecedente
import constants.ExtraKeys

class VenditePrecedentiListActivity : AppCompatActivity() {

	private val adapterLazy: Lazy<PreviousSalesAdapter> = lazy {

		val items = intent.getParcelableArrayListExtra<VenditaPrecedente>(ExtraKeys.selectionExtra)

		val reversedItems: MutableList<VenditaPrecedente> = mutableListOf()

		// The selectionExtra list must be present, because items!! throws when it is missing.
		reversedItems.addAll(items!!)
		// Only the copy is sorted by dataVendita in ascending order; the list passed as items
		// keeps the order it had in the intent.
		if (reversedItems.size > 1) {
			reversedItems.sortWith(compareBy { it.dataVendita })
		}

		val lotto = intent.getParcelableExtra<Lotto>(ExtraKeys.lottoExtra)
		val activity = this@VenditePrecedentiListActivity
		PreviousSalesAdapter(items = items.toList(), reversedItems = reversedItems, onClick = {

				if (!it.selected) {
					it.selected = true
					// The tapped row is skipped by identity, since its flag was set just above.
					val oldSelectedIndex = activity.adapter.items.indexOfFirst { p -> p !== it && p.selected }

					if (oldSelectedIndex != -1) {
						val oldSelected = activity.adapter.items[oldSelectedIndex]
						oldSelected.selected = false
						activity.adapter.notifyItemChanged(activity.adapter.items.indexOfFirst { it == oldSelected })
					}
				} else {
					it.selected = false
				}
				activity.adapter.notifyItemChanged(activity.adapter.items.indexOfFirst { p -> p == it })

		}) {

			// An index of -1 clears whichever row is selected, if there is one.
			if (it == -1) {
				activity.adapter.items.indexOfFirst { it.selected }.let { oldSelectedIndex ->
					if (oldSelectedIndex != -1) {
						activity.adapter.items[oldSelectedIndex].selected = false
						activity.adapter.notifyItemChanged(oldSelectedIndex)
					}
				}
			} else {

				// A selected row found here is flipped to false. For example, with row 1 selected
				// and it = 2, row 1 turns off and row 2 turns on; with it = 1, row 1 turns off and
				// is then turned back on, so it stays selected.
				with(activity.adapter) {
					this.items.indexOfFirst { it.selected }.let { oldSelectedIndex ->
						if (oldSelectedIndex != -1) {
							this.items[oldSelectedIndex].selected = !this.items[oldSelectedIndex].selected
							notifyItemChanged(oldSelectedIndex)
						}
					}
				}

				with(activity.adapter.items[it]) {
					selected = !selected
				}

				with(activity.adapter) {
					notifyItemChanged(it)

					val recyclerLayoutManager: LinearLayoutManager = activity.findViewById<RecyclerView>(R.id.recycler_view).layoutManager as LinearLayoutManager
					// Brings the target row to the top of the list.
					recyclerLayoutManager.scrollToPositionWithOffset(it, 0)
				}
			}
		}
	}

	/**
	 * The first read builds the adapter from the intent, and both callbacks reach it again through
	 * this property.
	 */
	private val adapter get() = adapterLazy.value

	fun setupRecyclerView() {

		val context = OIApplication.appContext

		val linearLayoutManager = LinearLayoutManager(context)
		findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
		findViewById<RecyclerView>(R.id.recycler_view).layoutManager = linearLayoutManager
		findViewById<RecyclerView>(R.id.recycler_view).addItemDecoration(DividerItemDecoration(context, DividerItemDecoration.VERTICAL))
		findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
	}

	/**
	 * Returns RESULT_OK with no data, the same as the toolbar's navigation button.
	 */
	override fun onBackPressed() {
		setResult(Activity.RESULT_OK)
		finish()
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_vendite_precedenti)

		val toolbar: Toolbar = findViewById(R.id.toolbar)
		setSupportActionBar(toolbar)

		toolbar.setNavigationOnClickListener {
			setResult(Activity.RESULT_OK)
			finish()
		}

		setupRecyclerView()
	}
}
