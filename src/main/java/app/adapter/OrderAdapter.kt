/*
 * Lists Order entries as text rows, each with a check icon shown only for selected orders. An
 * empty array shows no rows, since there is no placeholder. onBindViewHolder binds directly and
 * stores the Order in itemView.tag, and the click listener installed when the holder is created
 * passes that tagged Order to itemListener.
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
import com.elmebex.astegiudiziarie.R.id
import com.elmebex.astegiudiziarie.comms.model.Order

class OrderAdapter(
    private val items: Array<Order>,
    val itemListener: (Order) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {


    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(OIApplication.instance.getAppContext()).inflate(
            R.layout.cell_simple_item_blue_text,
            parent,
            false
        )
        val viewHolder = OrderViewHolder(view)
        viewHolder.itemView.setOnClickListener { itemListener(viewHolder.itemView.tag as Order) }
        return viewHolder
    }

    override fun getItemCount() = items.size
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        holder.itemView.tag = item
        holder.itemView.findViewById<TextView>(id.label).text = item.message
        // GONE removes the icon's space for unselected orders. VISIBLE is set explicitly so a
        // recycled row does not keep a hidden icon.
        holder.itemView.findViewById<ImageView>(id.check).visibility =
            if (item.selected){View.VISIBLE}else{View.GONE}
    }

    class OrderViewHolder(view: View) : RecyclerView.ViewHolder(view)
}
