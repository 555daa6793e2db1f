/*
 * Lists CategoriaBene entries as cells with a description, an icon and a checkmark, or a single
 * placeholder row when the array is empty. The adapter picks between the placeholder and item view
 * types by whether the array is empty. The item holder keeps the bound category in itemView.tag
 * for the click listener attached at creation. The checkmark shows whether the category's id is in
 * the current MapBoundsSearch's idCategorie, which is read each time a cell is bound, so a changed
 * selection appears only after the cells are bound again.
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
import com.elmebex.astegiudiziarie.comms.model.CategoriaBene
import app.search.MapBoundsSearch

class CategoriaBeneAdapter(
    var items: Array<CategoriaBene>,
    val itemListener: (CategoriaBene) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    private val itemType = 1
    private var emptyViewType = 0

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == emptyViewType) {
            val view = LayoutInflater.from(OIApplication.instance.getAppContext()).inflate(
                R.layout.cell_empty,
                parent,
                false
            )
            EmptyViewHolder(view)
        } else {
            val view = LayoutInflater.from(OIApplication.instance.getAppContext()).inflate(
                R.layout.cell_categoria_bene,
                parent,
                false
            )
            val viewHolder = CategoriaViewHolder(view)
            // The listener reads the tag rather than a captured position, so it reports whichever
            // category bind last stored in this holder.
            viewHolder.itemView.setOnClickListener { itemListener(viewHolder.itemView.tag as CategoriaBene) }
            viewHolder
        }
    }

    /**
     * The placeholder fills the single row of an empty array, and getItemViewType marks it as
     * emptyViewType, so onBindViewHolder never indexes the empty array.
     */
    override fun getItemCount() = if (items.isEmpty()) 1 else items.size
    override fun getItemViewType(position: Int) = if(items.isEmpty()) emptyViewType else itemType
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == emptyViewType) {
            val viewHolder = holder as EmptyViewHolder
            viewHolder.showMessage(
                OIApplication.instance.getAppContext().resources.getString(
                    R.string.no_elements_to_show
                )
            )
        } else if(holder.itemViewType == itemType){
            val viewHolder = holder as CategoriaViewHolder
            viewHolder.bind(items[position])
        }
    }

    class CategoriaViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        fun bind(cat: CategoriaBene) {
            itemView.tag = cat
            itemView.findViewById<TextView>(id.label).text = cat.descrizione
            // With no icon the whole cell is hidden. INVISIBLE keeps its space in the layout,
            // unlike GONE. A recycled cell is shown again first.
            itemView.visibility = View.VISIBLE
            cat?.getIcon(OIApplication.instance.getAppContext())?.let {
                // The value from getIcon is converted with toInt() and used as a drawable resource
                // id.
                itemView.findViewById<ImageView>(id.image).setImageResource(it.toInt())
            } ?: run {
                itemView.visibility = View.INVISIBLE
            }
            // idCategoriaBene is asserted non-null, so a category without an id throws here.
            // Example: if idCategorie contains 3, the cell for id 3 shows the checkmark and every
            // other id hides it with GONE.
            when (MapBoundsSearch.currentSearch().idCategorie.contains(cat.idCategoriaBene!!)) {
                true -> itemView.findViewById<ImageView>(id.checkmark).visibility =
                    View.VISIBLE
                false -> itemView.findViewById<ImageView>(id.checkmark).visibility =
                    View.GONE
            }
        }
    }
}
