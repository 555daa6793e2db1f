/*
 * Lists Comune entries by name, adding the zona in parentheses when one is present, with a single
 * placeholder row for an empty list. Unlike the adapters that tag their rows, this one attaches
 * click handling in onBindViewHolder each time a row is bound. The listener passes items[position]
 * for the position given to that bind.
 */
package app.adapter

import com.elmebex.astegiudiziarie.R
import android.annotation.SuppressLint
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R.id
import com.elmebex.astegiudiziarie.comms.model.Comune

class ComuneAdapter(
    var items: MutableList<Comune>,
    val itemListener: (Comune) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private var emptyViewType = 0
    private val itemType = 1
    /**
     * One inflater, taken from the application context, serves both the placeholder and the item
     * cells.
     */
    private val inflater = LayoutInflater.from(OIApplication.instance.getAppContext())
    private val tint = ColorStateList.valueOf(
        ContextCompat.getColor(OIApplication.instance.getAppContext(), R.color.asteGiudiziarieBlue)
    )
    private val defaultTint = ColorStateList.valueOf(
        ContextCompat.getColor(OIApplication.instance.getAppContext(), R.color.lightGrey)
    )

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == emptyViewType) {
            val view = inflater.inflate(R.layout.cell_empty, parent, false)
            EmptyViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.cell_nation, parent, false)
            ComuneViewHolder(view)
        }
    }

    /**
     * An empty list reports one row so the placeholder can be shown.
     */
    override fun getItemCount() = if (items.isEmpty()) 1 else items.size
    override fun getItemViewType(position: Int) = if(items.isEmpty()) emptyViewType else itemType
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == emptyViewType) {
            val emptyViewHolder = holder as EmptyViewHolder
            emptyViewHolder.showMessage(OIApplication.instance.getAppContext().resources.getString(
                R.string.no_elements_to_show)
            )
        } else {
            val viewHolder = holder as ComuneViewHolder
            viewHolder.bind(items[position])
            // Setting the listener on every bind replaces the one left by a previous item on a
            // recycled view.
            holder.itemView.setOnClickListener { itemListener(items[position]) }
        }
    }

    class ComuneViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        @SuppressLint("SetTextI18n")
        fun bind(item: Comune) {
            // The plain name is written first, so a recycled row that showed a zona loses it when
            // the new item has none. With a zona the text is replaced: "Roma" and "RM" give "Roma
            // (RM)".
            itemView.findViewById<TextView>(id.label).text = item.descrizione
            item.zona?.let{itemView.findViewById<TextView>(id.label).text = "${item.descrizione} ($it)" }
        }
    }
}
