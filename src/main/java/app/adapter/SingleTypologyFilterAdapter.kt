/*
 * Lists TipologiaBene typologies like TypologyFilterAdapter but without the leading "all" row, so
 * each position maps straight to an item. It replaces the parent's count, view type, creation and
 * binding. The empty case still creates an EmptyViewHolder here, but leaves binding it to the
 * parent's onBindViewHolder. That works because both classes use 0 for the empty type, so the
 * parent writes the no-elements message. Rows use cell_typology and show a check mark when the
 * typology's id is in the current MapBoundsSearch selection. Taps go to itemListener.
 */
package app.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import app.search.MapBoundsSearch
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene

/**
 * A simple [RecyclerView.Adapter] for the typology filter, without the "all" cell.
 */
class SingleTypologyFilterAdapter(
    items: Array<TipologiaBene>,
    context: Context,
    itemListener: (item: TipologiaBene) -> Unit,
    allListener: () -> Unit
) : TypologyFilterAdapter(items, context,  itemListener, allListener) {

    private val emptyViewType = 0
    private val typologyViewType = 1

    /**
     * There is no extra slot for an "all" row: 0 items give 1 placeholder, 4 items give 4 rows.
     */
    override fun getItemCount(): Int {
        return when {
            items.isEmpty() -> 1 //empty
            else -> items.size
        }
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            items.isEmpty() -> emptyViewType
            else -> typologyViewType
        }
    }

    /**
     * Only typology rows are bound here, and every other type falls through to the parent.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            typologyViewType -> {
                val viewHolder = holder as SingleTypologyViewHolder
                // The position indexes items directly, unlike the parent's position - 1.
                viewHolder.bind(items[position], activeColor, inactiveColor, context) {
                    itemListener(it)
                }
            }
            else -> {
                super.onBindViewHolder(holder, position)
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
            else -> {
                val view = inflater.inflate(R.layout.cell_typology, parent, false)
                holder = SingleTypologyViewHolder(view)
            }
        }
        return holder
    }

    class SingleTypologyViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: TipologiaBene, colorActive: ColorStateList, colorInactive: ColorStateList, context: Context, itemListener: (item: TipologiaBene) -> Unit) {

            itemView.findViewById<TextView>(R.id.label).text = item.descrizione
            // fallback icon resource when the typology has no icon
            itemView.findViewById<ImageView>(R.id.image).setImageResource(TipologiaBene.TYPE.getById(item.idTipologiaBene)?.getIcon(context) ?: 2131165297)
            val checkView = itemView.findViewById<ImageView>(R.id.check)
            // The check mark reads the global current search each time the row is bound, so it
            // follows a selection change only after a rebind. A null idTipologiaBene throws on the
            // !!.
            checkView.visibility = if (MapBoundsSearch.current().idTipologie.contains(item.idTipologiaBene!!)) View.VISIBLE else View.GONE

            // The click listener is replaced on each bind, so a recycled row reports its current
            // item.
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
