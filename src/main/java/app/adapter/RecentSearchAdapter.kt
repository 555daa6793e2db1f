/*
 * Lists saved search parameters, one cell per SearchParameters, or a single placeholder cell when
 * the array is empty. The adapter only chooses between the two view types and hands each element
 * to RecentSearchViewHolder.bind. That method fills the place, auction code, category, typology
 * and price labels, and sets a click listener that returns the element to itemListener. Prices go
 * through one shared formatter kept in the companion object.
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
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import java.text.NumberFormat
import java.util.Locale

class RecentSearchAdapter(
    items: Array<SearchParameters>,
    val itemListener: (SearchParameters) -> Unit)
    : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        /**
         * Created on first use and shared by every holder, it uses the Italian currency format
         * with no fraction digits, so prices print in whole euros.
         */
        val currencyFormatter by lazy {
            val formatter = NumberFormat.getCurrencyInstance(Locale.ITALY)
            formatter.maximumFractionDigits = 0
            formatter
        }
    }

    private var emptyViewType = 0
    private val itemViewType = 1
    private val inflater = LayoutInflater.from(OIApplication.context)
    private val colorActive = ColorStateList.valueOf(ContextCompat.getColor(OIApplication.context,
        R.color.asteGiudiziarieBlue))
    private val colorInactive = ColorStateList.valueOf(ContextCompat.getColor(OIApplication.context,
        R.color.lightGrey))
    /**
     * Read on every count and bind call, and assigning a new array does not by itself make
     * RecyclerView redraw.
     */
    var items = items

    override fun getItemCount(): Int {
        // Returns 1 for an empty array so the placeholder row appears.
        return if (items.isEmpty()) 1 else items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items.isEmpty()) emptyViewType else itemViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            emptyViewType -> (holder as EmptyViewHolder).showMessage(OIApplication.context.resources.getString(R.string.no_elements_to_show))
            else -> {
                (holder as RecentSearchViewHolder).bind(items[position], colorActive, colorInactive) { itemListener(it) }
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder= when (viewType) {
        emptyViewType -> {
            val view = inflater.inflate(R.layout.cell_empty, parent, false)
            EmptyViewHolder(view)
        }
        else -> {
            val view = inflater.inflate(R.layout.cell_recent_search, parent, false)
            RecentSearchViewHolder(view)
        }
    }

    class RecentSearchViewHolder(view: View): RecyclerView.ViewHolder(view) {

        fun bind(item: SearchParameters, colorActive: ColorStateList, colorInactive: ColorStateList, itemListener: (SearchParameters) -> Unit): Unit {
            // genere is looked up by name; the place branch below compares it with IMMOBILI, and
            // its name fills gender_name later.
            val genere = TipologiaBene.GENDER.getByName(item.genere)
            var isPlaceVisible = false
            var hasCodiceAsta = false
            // For categories other than IMMOBILI, only a non-empty descrizione is shown. For
            // IMMOBILI, the first non-null of indirizzoPerEtichettaSalvataggio,
            // indirizzoPerDisplay, descrizione and comune wins, so a search with both an address
            // label and a comune shows the label. With none of them, the text becomes an empty
            // string.
            itemView.findViewById<TextView>(AppR.id.place_or_description).text = if(genere != TipologiaBene.GENDER.IMMOBILI) {
                if(item.descrizione.isNullOrEmpty())
                    null
                else {
                    isPlaceVisible = true
                    item.descrizione
                }
            } else {
                if(item.indirizzoPerEtichettaSalvataggio != null) {
                    isPlaceVisible = true
                    item.indirizzoPerEtichettaSalvataggio
                }
                else if(item.indirizzoPerDisplay != null) {
                    isPlaceVisible = true
                    item.indirizzoPerDisplay
                }
                else if(item.descrizione != null) {
                    isPlaceVisible = true
                    item.descrizione
                } else {
                    if(item.comune != null) {
                        isPlaceVisible = true
                        item.comune
                    }
                    else {
                        ""
                    }
                }
            }
            // The view is hidden whenever no text was picked above, including the "" fallback, and
            // shown again otherwise, as a recycled row may come back hidden.
            itemView.findViewById<TextView>(AppR.id.place_or_description).visibility =
                if(isPlaceVisible) View.VISIBLE else View.GONE

            // The code fills the codice_asta_n pattern and sets hasCodiceAsta, which also hides
            // the price at the end.
            if(item.codiceAsta != null) {
                val codiceAstaView = itemView.findViewById<TextView>(AppR.id.codice_asta)
                val codiceAsta: Long = item.codiceAsta!!
                codiceAstaView.text = String.format(codiceAstaView.context.getString(R.string.codice_asta_n),
                    codiceAsta
                )
                codiceAstaView.visibility = View.VISIBLE
                hasCodiceAsta = true
            }

            // Hidden explicitly because a recycled cell may still show a previous row's code.
            if(!hasCodiceAsta) {
                itemView.findViewById<TextView>(AppR.id.codice_asta).visibility = View.GONE
            }

            // name is the enum constant's name, and a null genere leaves the label empty.
            itemView.findViewById<TextView>(AppR.id.gender_name).text = genere?.name

            // Keeps the typologies in allTypologies whose idTipologiaBene is in idTipologie and
            // joins their descrizione with a bare comma, in allTypologies order: ids 3 and 7 with
            // descriptions A and B give "A,B". Each kept typology needs a non-null id and
            // description for the !! to pass.
            if(item.idTipologie.isNotEmpty()) {
                itemView.findViewById<TextView>(AppR.id.typology).text = TipologiaBeneHelper
                    .allTypologies
                    ?.filter {
                        item.idTipologie.contains(it.idTipologiaBene!!)
                    }?.joinToString(",", transform = { it.descrizione!! })
            } else {
                itemView.findViewById<TextView>(AppR.id.typology).setText(R.string.all_typologies)
            }

            // checkPrezzi runs before prezzoDa and prezzoA are read, so the branches below see any
            // change it makes.
            item.checkPrezzi()
            // Hidden first; every branch below shows it again.
            itemView.findViewById<TextView>(AppR.id.price).visibility = View.GONE
            val formatter = currencyFormatter
            // When neither bound is set, the any_price text is shown.
            if(item.prezzoDa == null && item.prezzoA == null) {
                itemView.findViewById<TextView>(AppR.id.price).visibility = View.VISIBLE
                itemView.findViewById<TextView>(AppR.id.price).setText(R.string.any_price)
            } else {
                // A non-zero lower bound picks between two texts. A positive prezzoDa with no
                // prezzoA, such as 50000 alone, gives starting_from_price; any other pair, such as
                // 50000 and 200000, gives from_price_to_price with both values formatted.
                if(item.prezzoDa != 0F && item.prezzoDa != null) {
                    if (item.prezzoDa != null && item.prezzoDa!! > 0F && item.prezzoA == null) {
                        itemView.findViewById<TextView>(AppR.id.price).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(AppR.id.price).text = String.format(
                            itemView.findViewById<TextView>(AppR.id.price).context.getString(R.string.starting_from_price),
                            formatter.format(item.prezzoDa)
                        )
                    } else {
                        itemView.findViewById<TextView>(AppR.id.price).visibility = View.VISIBLE
                        itemView.findViewById<TextView>(AppR.id.price).text = String.format(
                            itemView.findViewById<TextView>(AppR.id.price).context.getString(R.string.from_price_to_price),
                            formatter.format(item.prezzoDa),
                            formatter.format(item.prezzoA)
                        )
                    }
                } else {
                    // A null or zero prezzoDa lands here, so prezzoDa 0 with prezzoA 100000 gives
                    // up_to_price showing only the upper bound.
                    itemView.findViewById<TextView>(AppR.id.price).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(AppR.id.price).text = String.format(
                        OIApplication.context.getString(R.string.up_to_price),
                        formatter.format(item.prezzoA)
                    )
                }
            }

            // The price stays hidden for searches by auction code
            itemView.findViewById<TextView>(AppR.id.price).visibility =
                if(!hasCodiceAsta) itemView.findViewById<TextView>(AppR.id.price).visibility else  View.GONE
            // Taps return the element bound here rather than looking it up by position.
            itemView.setOnClickListener {
                itemListener(item)
            }
        }
    }
}
