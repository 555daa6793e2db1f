/*
 * Lists nations in a RecyclerView and passes the tapped nation to itemListener. It shows a single
 * empty-message row when the list is empty. The list reference is fixed at construction, so
 * changes to its contents need an adapter notify from the caller. Row text is the nation name,
 * prefixed with a flag emoji when a country code is present.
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
import com.elmebex.astegiudiziarie.comms.helper.AreaGeograficaHelper
import com.elmebex.astegiudiziarie.comms.model.Nazione

class NationAdapter (val itemListener: (Nazione) -> Unit, val items : ArrayList<Nazione>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val inflater : LayoutInflater
    private val emptyViewType = 0
    private val normalViewType = 1

    init {
        inflater = LayoutInflater.from(OIApplication.appContext)

        ColorStateList.valueOf(ContextCompat.getColor(OIApplication.appContext, R.color.asteGiudiziarieBlue))

        ColorStateList.valueOf(ContextCompat.getColor(OIApplication.appContext, R.color.lightGrey))

    }

    /**
     * For example, an empty list yields 1 row (the message) and 5 nations yield 5 rows. The view
     * type below depends only on emptiness.
     */
    override fun getItemCount(): Int {
        return if (items.isEmpty()) 1 else items.size
    }

    override fun getItemViewType(position: Int): Int {
        return if (items.isEmpty()) emptyViewType else normalViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if(holder.itemViewType == emptyViewType) {
            val viewHolder : EmptyViewHolder = holder as EmptyViewHolder
            viewHolder.showMessage(OIApplication.appContext.resources.getString(R.string.no_elements_to_show))
        } else {

            val viewHolder : NationViewHolder = holder as NationViewHolder

            val item = items[position]
            viewHolder.bind(item)
            // The click looks up items[position] at tap time, using the position captured when the
            // row was bound.
            viewHolder.itemView.setOnClickListener { itemListener(items[position]) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        lateinit var viewHolder : RecyclerView.ViewHolder

        if (viewType == emptyViewType) {
            val view = inflater.inflate(R.layout.cell_empty, parent, false)
            viewHolder = EmptyViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.cell_nation, parent, false)
            viewHolder = NationViewHolder(view)
        }

        return viewHolder
    }

    class NationViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        /**
         * The plain name is always set first, then overwritten when sigla is non-null. This way a
         * reused row never keeps the previous nation's flag.
         */
        fun bind(item: Nazione) {
            itemView.findViewById<TextView>(AppR.id.label).text = item.nazione
            // The text is the flag emoji from AreaGeograficaHelper for the code, a space, then the
            // nation name.
            if (item.sigla != null) itemView.findViewById<TextView>(AppR.id.label).text = String.format("%s %s", AreaGeograficaHelper.getFlagEmojiByCountryCode(item.sigla), item.nazione)

        }
    }
}
