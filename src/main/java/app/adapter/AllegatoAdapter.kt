/*
 * Shows a list of Allegato items as one text row each, or a single placeholder row when the list
 * is empty. getItemCount and getItemViewType both switch on whether the list is empty, so
 * RecyclerView asks for either one emptyViewType holder or one itemType holder per item.
 * onBindViewHolder then dispatches on the holder's type. During bind each item holder stores its
 * Allegato in itemView.tag, and the click listener set at creation reads that tag back, so a click
 * reports the item last bound to that row.
 */
package app.adapter

import com.elmebex.astegiudiziarie.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R.id
import com.elmebex.astegiudiziarie.comms.model.Allegato
import java.util.ArrayList

class AllegatoAdapter(
    private var items: ArrayList<Allegato>,
    val itemListener: (Allegato) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var emptyViewType = 0
    private val itemType = 1
    /**
     * Built once from the application context and used for the placeholder cell; item cells
     * inflate through a new LayoutInflater from the same context.
     */
    private val inflater = LayoutInflater.from(OIApplication.instance.getAppContext())

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == emptyViewType) {
            val view = inflater.inflate(R.layout.cell_empty, parent, false)
            EmptyViewHolder(view)
        } else {
            val view = LayoutInflater.from(OIApplication.instance.getAppContext()).inflate(
                R.layout.cell_simple_item,
                parent,
                false
            )
            val viewHolder = AllegatoViewHolder(view)
            viewHolder.itemView.setOnClickListener { itemListener(viewHolder.itemView.tag as Allegato) }
            viewHolder
        }
    }
    /**
     * An empty list still yields one row, at position 0, to hold the placeholder.
     */
    override fun getItemCount() = if (items.isEmpty()) 1 else items.size
    override fun getItemViewType(position: Int) = if (items.isEmpty()) emptyViewType else itemType
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == emptyViewType) {
            val emptyViewHolder = holder as EmptyViewHolder
            emptyViewHolder.showMessage(OIApplication.instance.getAppContext().resources.getString(
                R.string.no_elements_to_show)
            )
        } else if (holder.itemViewType == itemType) {
            val viewHolder = holder as AllegatoViewHolder
            // The position is passed on because the label of an attachment without a nota depends
            // on the rows before it.
            viewHolder.bind(items[position], position)

        }
    }

    inner class AllegatoViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(allegato: Allegato, position: Int) {
            itemView.tag = allegato
            // A row with a nota shows that nota, but only when its tipologia also has a label.
            allegato.nota?.let {
                allegato.tipologia?.label?.let { _ ->
                    itemView.findViewById<TextView>(id.label).text =
                        allegato.nota
                }
            }
            // Note-less attachments are labelled by type. The first in the list gets the bare
            // label, later ones a suffix, so three of one type show "X", "X-1", "X-2". The count
            // runs over the list up to this row, so a row keeps its label however often it is
            // bound.
            allegato.nota ?: run {
                // Example with types T, T (with a nota), T, where T has label L: at position 2 the
                // sublist holds all three rows and two of them match, so the row reads "L-1".
                val count = items.subList(0, position + 1).count { it.nota == null && it.tipologia == allegato.tipologia }

                itemView.findViewById<TextView>(id.label).text =
                    if(count == 1){
                        allegato.tipologia?.label ?: "n.d"
                    }else{
                        String.format("%s-%d", allegato.tipologia?.label ?: "n.d", count-1)
                    }
            }
            itemView.findViewById<TextView>(id.description).visibility = View.GONE
        }
    }
}
