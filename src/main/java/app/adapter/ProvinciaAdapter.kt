/*
 * Shows a mixed list of Regione and Provincia entries in one RecyclerView, or a single placeholder
 * row when the list is empty. getItemViewType picks a type from each element's class,
 * onCreateViewHolder inflates the matching cell and holder, and onBindViewHolder casts the holder
 * and element back to that type to fill the label. Only Provincia rows react to taps, passing
 * their element to itemListener. The adapter reads items on every call, so row order follows the
 * caller's list.
 */
package app.adapter

import com.elmebex.astegiudiziarie.R
import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R as AppR
import com.elmebex.astegiudiziarie.comms.model.Provincia
import com.elmebex.astegiudiziarie.comms.model.Regione

class ProvinciaAdapter(
    val itemListener: (Provincia) -> Unit,
    val items : MutableList<Any>)
: RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private val emptyViewType = 0
    private val provinciaViewType = 1
    private val regioneViewType = 2
    private val inflater = LayoutInflater.from(OIApplication.context)
    private val colorActive = ColorStateList.valueOf(ContextCompat.getColor(OIApplication.context,
        R.color.asteGiudiziarieBlue
    ))
    private val colorInactive = ColorStateList.valueOf(ContextCompat.getColor(OIApplication.context,
        R.color.lightGrey
    ))

    /**
     * An empty list still yields one row so the placeholder can be shown: three items give 3, none
     * gives 1.
     */
    override fun getItemCount(): Int {
        return if (items.isEmpty()) 1 else items.size
    }

    override fun getItemViewType(position: Int): Int {
        return when {
            items.isEmpty() -> emptyViewType
            // Any element that is not a Provincia is treated as a Regione and cast to it at bind
            // time, so the list must hold only these two types.
            items[position] is Provincia -> provinciaViewType
            else -> regioneViewType
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            emptyViewType -> (holder as EmptyViewHolder).showMessage(OIApplication.context.resources.getString(R.string.no_elements_to_show))
            regioneViewType -> {
                (holder as RegioneViewHolder).bind(items[position] as Regione)
            }
            else -> {
                (holder as ProvinciaViewHolder).bind(items[position] as Provincia)
                holder.itemView.setOnClickListener { itemListener(items[position] as Provincia) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder = when (viewType) {
        emptyViewType -> {
            val view = inflater.inflate(R.layout.cell_empty, parent, false)
            EmptyViewHolder(view)
        }
        regioneViewType -> {
            val view = inflater.inflate(R.layout.cell_regione_header, parent, false)
            RegioneViewHolder(view)
        }
        else -> {
            val view = inflater.inflate(R.layout.cell_nation, parent, false)
            ProvinciaViewHolder(view)
        }
    }

    class RegioneViewHolder(view: View): RecyclerView.ViewHolder(view) {

        fun bind(item: Regione): Unit {
            itemView.findViewById<TextView>(AppR.id.label).text = item.descrizione
        }
    }

    class ProvinciaViewHolder(view: View): RecyclerView.ViewHolder(view) {
        fun bind(item: Provincia): Unit {
                // A Provincia with descrizione Roma and sigla RM, for example, shows as Roma (RM).
                itemView.findViewById<TextView>(AppR.id.label).text = String.format("%s (%s)", item.descrizione, item.sigla)
        }
    }
}
