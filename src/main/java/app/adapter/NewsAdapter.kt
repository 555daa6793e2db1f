/*
 * Lists News items as cells with a formatted insertion date, a title and a body, or one
 * placeholder row when the array is empty. getItemViewType returns only emptyViewType or itemType,
 * and onBindViewHolder binds the matching holder. The click listener set when an item holder is
 * created reads the News that bind stored in itemView.tag. A missing title or body is replaced by
 * a fixed Italian placeholder text.
 */
package app.adapter

import com.elmebex.astegiudiziarie.R
import android.text.format.DateUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R.id
import com.elmebex.astegiudiziarie.comms.model.News
import com.elmebex.astegiudiziarie.utils.formatDate

class NewsAdapter(
    private var items: Array<News>,
    val itemListener: (News) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    private var emptyViewType = 0
    private val itemType = 1
    private val headerViewType = 2
    private val inflater = LayoutInflater.from(OIApplication.instance.getAppContext())

    @Suppress("UNCHECKED_CAST")
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Holders are chosen by viewType: the placeholder cell, the header cell wrapped in a
        // MessageViewHolder, or, for any other value, a clickable news cell.
        return when (viewType) {
            emptyViewType -> {
                val view = inflater.inflate(R.layout.cell_empty, parent, false)
                EmptyViewHolder(view)
            }
            headerViewType -> {
                val view = inflater.inflate(R.layout.cell_header, parent, false)
                MessageViewHolder(view)
            }
            else -> {
                val view = LayoutInflater.from(OIApplication.instance.getAppContext()).inflate(
                    R.layout.cell_news,
                    parent,
                    false
                )
                val viewHolder = NewsViewHolder(view)
                viewHolder.itemView.setOnClickListener { itemListener(viewHolder.itemView.tag as News) }
                viewHolder
            }
        }
    }

    override fun getItemCount() = if (items.isEmpty()) 1 else items.size
    override fun getItemViewType(position: Int) = if(items.isEmpty()) emptyViewType else itemType
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder.itemViewType == emptyViewType) {
            val emptyViewHolder = holder as EmptyViewHolder
            emptyViewHolder.showMessage(OIApplication.instance.getAppContext().resources.getString(
                R.string.no_elements_to_show)
            )
        } else if (holder.itemViewType == itemType) {
            val viewHolder = holder as NewsViewHolder
            viewHolder.bind(items[position])
        }
    }

    class NewsViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: News) {
            itemView.tag = item
            // The insertion date is passed to the formatDate extension together with the pattern
            // string, and the result is shown as returned.
            val date = DateUtils().formatDate(item.dataInserimento, "yyyy-MM-dd'T'H:m:s")
            itemView.findViewById<TextView>(id.date).text = date

            // The let block yields Unit when titolo is present and null when it is absent, so the
            // run block below fires only for a missing title.
            val title = item.titolo?.let {
                itemView.findViewById<TextView>(id.title).text = it
            }
            title?: run{
                itemView.findViewById<TextView>(id.title).text = "Titolo non disponibile"
            }

            // Same pattern as the title: the fallback text is written only when descrizione is
            // null, which also replaces any text left behind by a recycled row.
            val content = item.descrizione?.let {
                itemView.findViewById<TextView>(id.content).text = it
            }
            content?: run{
                itemView.findViewById<TextView>(id.content).text = "Contenuto non disponibile"
            }
        }
    }
}
