/*
 * Lists TipologiaBene typologies for a filter, with a first row standing for all typologies
 * followed by one row per item. The adapter keeps no selection state. Each bind reads
 * MapBoundsSearch.current().idTipologie, so the "all" row looks selected when that set is empty,
 * and a typology row looks selected when its id is in the set. Taps are only reported through
 * itemListener or allListener, so changing the selection and refreshing rows is up to the caller.
 * The inflater and both colors are built once in init from OIApplication.appContext, while the
 * constructor's context supplies drawables and icons.
 */
package app.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import app.search.MapBoundsSearch
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene

/**
 * A simple [RecyclerView.Adapter] for the typology filter, with an "all" cell first.
 */
open class TypologyFilterAdapter(
        var items: Array<TipologiaBene>,
        val context: Context,
        val itemListener: (item: TipologiaBene) -> Unit,
        val allListener: () -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val emptyViewType = 0
    private val typologyViewType = 1
    private val allViewType = 2

    val inflater: LayoutInflater
    val activeColor: ColorStateList
    val inactiveColor: ColorStateList

    init {
        inflater = LayoutInflater.from(OIApplication.appContext)
        activeColor = ColorStateList.valueOf(ContextCompat.getColor(OIApplication.appContext, R.color.colorPrimary))
        inactiveColor = ColorStateList.valueOf(ContextCompat.getColor(OIApplication.appContext, R.color.grey_deselected))
    }

    /**
     * The "all" row adds one slot: 3 items give 4 rows. An empty array gives 1 placeholder row and
     * no "all" row.
     */
    override fun getItemCount(): Int {
        return when {
            items.isEmpty() -> 1 //empty
            else -> items.size + 1
        }
    }

    /**
     * The empty check must come first, so that position 0 of an empty list yields the placeholder
     * rather than the "all" row.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            items.isEmpty() -> emptyViewType
            position == 0 -> allViewType
            else -> typologyViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            emptyViewType -> {
                val viewHolder = holder as EmptyViewHolder
                val message =
                        OIApplication.appContext.resources.getString(R.string.no_elements_to_show)
                viewHolder.showMessage(message)
            }
            // The "all" row carries no item and only reflects whether any typology is selected.
            allViewType -> {
                val viewHolder = holder as AllTypologyViewHolder
                viewHolder.updateAllState(activeColor, inactiveColor, context)
            }
            else -> {
                val viewHolder = holder as TypologyViewHolder
                // Subtracting one skips the "all" row: position 1 maps to items[0], and position 3
                // maps to items[2].
                viewHolder.bind(items[position - 1], activeColor, inactiveColor, context) {
                    itemListener(it)
                }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder
        when {
            viewType == emptyViewType -> {
                val view = inflater.inflate(R.layout.cell_empty, parent, false)
                holder = EmptyViewHolder(view)
            }
            viewType == allViewType -> {
                val view = inflater.inflate(R.layout.cell_filter_typology_all, parent, false)
                holder = AllTypologyViewHolder(view)
                // The "all" listener is attached once at creation instead of on bind, because it
                // carries no per-row data and stays valid after recycling.
                holder.itemView.setOnClickListener { onAllClicked(it) }
            }
            else -> {
                val view = inflater.inflate(R.layout.cell_filter_typology, parent, false)
                holder = TypologyViewHolder(view)
            }
        }
        return holder
    }

    private fun onAllClicked(view: View?) {
        allListener.invoke()
    }

    class AllTypologyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The check mark is made visible first and hidden only in the unselected branch. When the
         * row is selected its label turns white, otherwise it takes colorInactive.
         */
        fun updateAllState(colorActive: ColorStateList, colorInactive: ColorStateList, context: Context) {
            val isAllSelected = MapBoundsSearch.current().idTipologie.isEmpty()
            val checkView = itemView.findViewById<ImageView>(R.id.check)
            checkView.visibility = View.VISIBLE
            if (isAllSelected) {
                itemView.findViewById<View>(R.id.view_stroke).background = ContextCompat.getDrawable(context, R.drawable.blue_stroke_selected)
                itemView.findViewById<TextView>(R.id.inner_label).setTextColor(Color.WHITE)
            } else {
                itemView.findViewById<View>(R.id.view_stroke).background = ContextCompat.getDrawable(context, R.drawable.blue_stroke)
                itemView.findViewById<TextView>(R.id.inner_label).setTextColor(colorInactive)
                checkView.visibility = View.GONE
            }
        }
    }

    class TypologyViewHolder(view: View) : RecyclerView.ViewHolder(view) {



        fun bind(item: TipologiaBene, colorActive: ColorStateList, colorInactive: ColorStateList, context: Context, itemListener: (item: TipologiaBene) -> Unit) {

            itemView.findViewById<TextView>(R.id.label).text = item.descrizione
            // A null idTipologiaBene throws here on the !!.
            if (MapBoundsSearch.current().idTipologie.contains(item.idTipologiaBene!!)) {
                itemView.findViewById<View>(R.id.view_stroke).background = ContextCompat.getDrawable(context, R.drawable.blue_stroke_selected)
                itemView.findViewById<TextView>(R.id.label).setTextColor(colorActive)
                // If the TYPE lookup finds nothing for this id, a fixed highlighted drawable is
                // used so the icon still matches the selected state.
                itemView.findViewById<AppCompatImageView>(R.id.image).setImageResource(TipologiaBene.TYPE.getById(item.idTipologiaBene)?.getHighlightedIcon(context) ?: R.drawable.ic_tipologie_22_on)
                itemView.findViewById<ImageView>(R.id.check).visibility = View.VISIBLE
            } else {
                itemView.findViewById<View>(R.id.view_stroke).background = ContextCompat.getDrawable(context, R.drawable.blue_stroke)
                itemView.findViewById<TextView>(R.id.label).setTextColor(colorInactive)
                // The unselected branch falls back to the plain drawable in the same way.
                itemView.findViewById<AppCompatImageView>(R.id.image).setImageResource(TipologiaBene.TYPE.getById(item.idTipologiaBene)?.getIcon(context) ?: R.drawable.ic_tipologie_22_off)
                itemView.findViewById<ImageView>(R.id.check).visibility = View.GONE
            }

            // The listener is set again on each bind so that a recycled holder reports the item it
            // now shows.
            itemView.setOnClickListener {
                onItemClicked(itemListener, item, it)
            }
        }

        private fun onItemClicked(
            itemListener: (item: TipologiaBene) -> Unit,
            item: TipologiaBene,
            view: View?
        ) {
            itemListener.invoke(item)
        }
    }
}
