/*
 * Feeds a RecyclerView with selectable search options of any element type, showing a "no elements"
 * row, header rows or checkable cells. getItemViewType picks one of three view types for each
 * position, onCreateViewHolder inflates the matching layout, and onBindViewHolder fills it in.
 * Each cell stores its item in the view tag during bind, so the click listener set once at
 * creation passes on whichever item is bound now. A cell's checkmark is worked out from the shared
 * MapBoundsSearch.current() state only while binding, so cells must be bound again for a changed
 * selection to show.
 */
package app.adapter

import com.elmebex.astegiudiziarie.R

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R as AppR
import com.elmebex.astegiudiziarie.comms.model.ModalitaVendita
import com.elmebex.astegiudiziarie.comms.model.NumeroPubblicazione
import com.elmebex.astegiudiziarie.comms.model.TipoAsta
import com.elmebex.astegiudiziarie.comms.model.TipoVendita
import com.elmebex.astegiudiziarie.comms.model.Tribunale

import constants.PreferenceKeys

import app.search.MapBoundsSearch

class ItemListAdapter<T>(
    var items: Array<T>,
    val itemListener: (item: T) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View type codes returned by getItemViewType and matched in both onCreateViewHolder and
     * onBindViewHolder, so the three values must stay distinct.
     */
    private var EmptyViewType = 0
    private val CellViewType = 1
    private val HeaderViewType = 2

    /**
     * Created once from the application context and used for the empty and header rows.
     */
    private val inflater: LayoutInflater = LayoutInflater.from(OIApplication.context)

    // An empty list still shows one row with the "no elements" message
    override fun getItemCount(): Int =
        when (items.size) {
            0 -> 1
            else -> items.size
        }

    /**
     * For an empty list this returns before indexing, so the single placeholder row never reads
     * items. Only a Tribunale whose type is PreferenceKeys.ItemKind.HEADER becomes a header; every
     * other item, Tribunale or not, is a cell.
     */
    override fun getItemViewType(position: Int): Int {
        if (items.size == 0) {
            return EmptyViewType
        }
        if (items[position] is Tribunale) {
            if ((items[position] as Tribunale).type == PreferenceKeys.ItemKind.HEADER)
                return HeaderViewType
        }
        return CellViewType
    }

    /**
     * Each branch casts the holder to the class that onCreateViewHolder built for the same view
     * type.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            EmptyViewType -> {
                (holder as EmptyViewHolder).showMessage(OIApplication.context.resources.getString(R.string.no_elements_to_show))
            }
            HeaderViewType -> {
                // The header text is the Tribunale's descrizione; a null descrizione throws at the
                // non-null assertion.
                if (items[position] is Tribunale) {
                    (holder as MessageViewHolder).showMessage(
                        (items[position] as Tribunale).descrizione!!,
                        R.id.label
                    )
                }
            }
            CellViewType -> {
                (holder as ItemViewHolder<T>).bind(items[position])
            }
        }
    }

    override fun onCreateViewHolder(
        viewGroup: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        if ( viewType == EmptyViewType )
        {
            val view = inflater.inflate(R.layout.cell_empty, viewGroup, false)
            return EmptyViewHolder(view)
        }

        if ( viewType == HeaderViewType )
        {
            val view = inflater.inflate(R.layout.cell_header, viewGroup, false)
            return MessageViewHolder(view)
        }

        // Any view type other than empty or header becomes a checkable cell row.
        val view = LayoutInflater.from(OIApplication.context)
            .inflate(R.layout.cell_categoria_bene, viewGroup, false)
        val vh = ItemViewHolder<T>(view)

        // The listener reads the item from the tag rather than capturing it, because recycled
        // holders are bound to other items and bind rewrites the tag each time.
        view.setOnClickListener {
            itemListener.invoke(vh.itemView.tag as T)
        }

        return vh
    }

    class ItemViewHolder<T>(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(item: T) {

            // This runs first so the click listener always finds the item that this bind shows.
            itemView.tag = item
            // Each branch hides the image, shows the description and shows the checkmark only when
            // the item's id equals the matching id in the current search. For example, a
            // TipoVendita with ID 3 is checked only while idTipologiaVendita is 3. An item that
            // matches no branch only updates the tag.
            when (item) {
                is TipoVendita -> {
                    itemView.findViewById<ImageView>(AppR.id.image).visibility = View.GONE

                    itemView.findViewById<TextView>(AppR.id.label).text = item.Descrizione

                    itemView.findViewById<ImageView>(AppR.id.checkmark).visibility =
                        when (MapBoundsSearch.current().idTipologiaVendita == item.ID!!) {
                            false -> View.GONE
                            true -> View.VISIBLE
                        }
                }
                is TipoAsta -> {
                    itemView.findViewById<ImageView>(AppR.id.image).visibility = View.GONE


                    itemView.findViewById<TextView>(AppR.id.label).text =
                        item.descrizione
                    itemView.findViewById<ImageView>(AppR.id.checkmark).visibility =
                        when (MapBoundsSearch.current().idTipologiaProcedura == item.id!!) {
                            false -> View.GONE
                            true -> View.VISIBLE
                        }
                }
                is ModalitaVendita -> {
                    itemView.findViewById<ImageView>(AppR.id.image).visibility = View.GONE
                    itemView.findViewById<TextView>(AppR.id.label).text = item.Descrizione

                    itemView.findViewById<ImageView>(AppR.id.checkmark).visibility =
                        when (MapBoundsSearch.current().idModalitaVendita == item.ID!!) {
                            false -> View.GONE
                            true -> View.VISIBLE
                        }
                }
                is NumeroPubblicazione -> {
                    itemView.findViewById<ImageView>(AppR.id.image).visibility = View.GONE
                    itemView.findViewById<TextView>(AppR.id.label).text = item.descrizione

                    itemView.findViewById<ImageView>(AppR.id.checkmark).visibility =
                        when (MapBoundsSearch.current().idPubblicazione == item.id!!) {
                            false -> View.GONE
                            true -> View.VISIBLE
                        }
                }
                is Tribunale -> {
                    itemView.findViewById<ImageView>(AppR.id.image).visibility = View.GONE
                    itemView.findViewById<TextView>(AppR.id.label).text = item.descrizione

                    itemView.findViewById<ImageView>(AppR.id.checkmark).visibility =
                        when (MapBoundsSearch.current().idTribunale == item.idTribunale!!) {
                            false -> View.GONE
                            true -> View.VISIBLE
                        }
                }
            }

        }
    }
}
