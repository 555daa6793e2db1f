/*
 * Holds a row view and writes a given message into the TextView whose id the caller passes.
 */
package app.adapter

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class MessageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

    fun showMessage(message: String, viewId: Int, showIfEmpy: Boolean = false) {
        itemView.findViewById<TextView>(viewId).text = message
    }
}
