/*
 * Shows map search results as mini-preview cells, or a single empty-state cell when the result
 * list is empty, on top of the list and click callback kept by MapResultsAdapter. getItemViewType
 * picks the cell kind, onCreateViewHolder inflates the matching layout and onBindViewHolder either
 * binds an item or shows the empty message. MiniPreviewViewHolder reuses the parent preview
 * binding and then adjusts which views are visible and what text they show.
 */
package app.adapter

import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
import com.elmebex.astegiudiziarie.comms.model.MiniPreview

import java.util.ArrayList

class MapResultsAdapter2(items: ArrayList<MapSearchResult>, itemListener: (MapSearchResult) -> Unit) : MapResultsAdapter(items, itemListener)
{
	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder
	{
		// The empty type gets the generic empty cell; every other type is treated as a result row.
		return when (viewType) {
			emptyViewType -> {
				val view = this.inflater.inflate(R.layout.cell_empty, parent, false)
				EmptyViewHolder(view)
			}
			else -> {
				val view = this.inflater.inflate(R.layout.cell_mini_preview_list_results, parent, false)
				MiniPreviewViewHolder(view)
			}
		}
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		// The click listener captures the position passed to this call, so a click reports
		// items[position] as read at bind time.
		if (holder.itemViewType == normalViewType)
		{
			(holder as MiniPreviewViewHolder).apply {
				itemView.setOnClickListener {
					itemListener(items[position])
				}

				this.bind(items[position])
			}
		} else
		{
			(holder as EmptyViewHolder).showMessage(OIApplication.appContext.getString(R.string.no_elements_to_show))
		}
	}

	override fun getItemViewType(position: Int): Int
	{
		// The answer does not depend on position: an empty list makes every row the empty type,
		// otherwise every row is a normal one.
		return if (items.size == 0)
		{
			emptyViewType
		} else
		{
			normalViewType
		}
	}

	class MiniPreviewViewHolder(view: View) : MapResultsAdapter.PreviewViewHolder(view)
	{
		/**
		 * Delete controls and the favourite badge are hidden before the parent binding runs; role
		 * and lot are set after it, so these values replace whatever the parent wrote. The
		 * favourite layout is looked up with a safe call because it may be absent from this
		 * layout.
		 */
		override fun bindPreview(item: MiniPreview, isTracked: Boolean)
		{
			itemView.findViewById<ConstraintLayout>(R.id.layout_asta_preferita)?.visibility = GONE

			itemView.findViewById<ProgressBar>(R.id.progressBarDelete).visibility = GONE
			itemView.findViewById<ImageButton>(R.id.buttonDelete).visibility = GONE

			super.bindPreview(item, isTracked)

			itemView.findViewById<TextView>(R.id.role).text = item.ruoloSenzaProvincia
			// The lot label and the lowercased formatted lot number are joined with a single
			// space.
			itemView.findViewById<TextView>(R.id.lot).text = String.format("%s %s", OIApplication.appContext.getString(R.string.lot), item.numeroLottoFormattato?.lowercase())

			// Both price views appear only when a base price exists, so a row recycled from a
			// priced item does not keep them visible.
			if (item.prezzoBase != null)
			{
				itemView.findViewById<TextView>(R.id.price).visibility = VISIBLE
				itemView.findViewById<TextView>(R.id.base_price).visibility = VISIBLE
			} else
			{
				itemView.findViewById<TextView>(R.id.price).visibility = GONE
				itemView.findViewById<TextView>(R.id.base_price).visibility = GONE
			}
		}
	}

	override fun onViewRecycled(holder: RecyclerView.ViewHolder)
	{
		super.onViewRecycled(holder)
		// Clears the previous image so a reused row does not briefly show another item's picture.
		// The safe call covers the empty cell, which may have no image view.
		holder.itemView.findViewById<ImageView>(R.id.image)?.setImageDrawable(null)
	}
}
