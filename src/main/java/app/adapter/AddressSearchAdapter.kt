/*
 * Shows android Address search results in a RecyclerView, one row per address, and passes the
 * tapped Address to itemListener. When items is empty, the list shows a single placeholder row
 * with the no_elements_to_show string instead. getItemCount and getItemViewType pick the row kind
 * from items alone. onCreateViewHolder then inflates the matching layout and onBindViewHolder
 * fills it. items is a var, so callers can swap the array, but RecyclerView only redraws after it
 * is told the data changed.
 */
package app.adapter

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.location.Address
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView

import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R

internal class AddressSearchAdapter(
    var items: Array<Address>,
    val itemListener: (address: Address) -> Unit,
    val resetListener: () -> Unit,
    val activity: FragmentActivity
) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val emptyViewType = 0
    private val addressViewType = 1
    private val removeViewType = 2
    val inflater: LayoutInflater

    init {
        inflater = LayoutInflater.from(activity)
        val typefaceBoldSpan = StyleSpan(Typeface.BOLD)
        val defaultTextColor = ColorStateList.valueOf(
            ContextCompat.getColor(
                OIApplication.appContext,
                R.color.asteGiudiziarieBlue
            )
        )
        val activeTextColor = ColorStateList.valueOf(
            ContextCompat.getColor(
                OIApplication.appContext,
                R.color.lightGrey
            )
        )
    }

    /**
     * An empty array still counts as one row so the placeholder appears: 0 addresses gives 1 row,
     * 3 addresses give 3 rows.
     */
    override fun getItemCount(): Int {
        return when {
            items.isEmpty() -> 1 //empty
            else -> items.size
        }
    }

    /**
     * The position is ignored here, because the kind depends only on whether items is empty. Every
     * row of a non-empty list is therefore an address row.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            items.isEmpty() -> this.emptyViewType
            else -> addressViewType
        }
    }

    /**
     * Each cast relies on the view type chosen in onCreateViewHolder. Address rows index items by
     * position directly, since there is no header row.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (holder.itemViewType) {
            emptyViewType -> {
                val viewHolder = holder as EmptyViewHolder
                val message =
                    OIApplication.appContext.resources.getString(R.string.no_elements_to_show)
                viewHolder.showMessage(message)
            }
            removeViewType -> {
                val viewHolder = holder as RemoveViewHolder
                viewHolder.bind()
            }
            else -> {
                val viewHolder = holder as AddressViewHolder
                viewHolder.bind(items[position])
            }
        }
    }

    /**
     * Remove and address rows share cell_address_search_result and differ only in what their bind
     * writes into it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var holder: RecyclerView.ViewHolder
        when {
            viewType == emptyViewType -> {
                val view = inflater.inflate(R.layout.cell_empty, parent, false)
                holder = EmptyViewHolder(view)
            }
            viewType == removeViewType -> {
                val view = inflater.inflate(R.layout.cell_address_search_result, parent, false)
                holder = RemoveViewHolder(view)
            }
            else -> {
                val view = inflater.inflate(R.layout.cell_address_search_result, parent, false)
                holder = AddressViewHolder(view)
            }
        }
        return holder
    }

    inner class AddressViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Address) {

            // Only the first address line is shown.
            itemView.findViewById<TextView>(R.id.label).text = item.getAddressLine(0)

            // The listener is set again on every bind and replaces the one left by the holder's
            // previous item after recycling, so a tap reports the Address now on screen.
            itemView.setOnClickListener {
                onAddressClicked(item, it)
            }
        }

        private fun onAddressClicked(
            item: Address,
            view: View?
        ) {
            itemListener.invoke(item)
        }
    }

    /**
     * This row puts a clear icon and the remove_position text into the shared layout. A tap calls
     * resetListener with no argument.
     */
    inner class RemoveViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind() {

            itemView.findViewById<AppCompatImageView>(R.id.imageView12).setImageResource(com.google.android.libraries.places.R.drawable.quantum_ic_clear_grey600_24)
            itemView.findViewById<TextView>(R.id.label).text = activity.getString(R.string.remove_position)
            itemView.setOnClickListener {
                onRemoveClicked(it)
            }
        }

        private fun onRemoveClicked(
            view: View?
        ) {
            resetListener.invoke()
        }
    }

}
