/*
 * Holds the placeholder row that the adapters show when their list is empty, writing a message
 * into its label.
 */
package app.adapter

import com.elmebex.astegiudiziarie.R
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class EmptyViewHolder(view: View): RecyclerView.ViewHolder(view) {
    fun showMessage(msg: String): Unit {
        itemView.findViewById<TextView>(R.id.label).text = msg
    }

}
