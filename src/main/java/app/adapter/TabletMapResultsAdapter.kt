/*
 * Extends MapResultsAdapter for tablets and changes only row creation. The empty row is unchanged.
 * Preview rows inflate a landscape or portrait layout chosen from the activity's current
 * orientation, and the inherited PreviewViewHolder binds them.
 */
package app.adapter

import com.elmebex.astegiudiziarie.R
import android.content.res.Configuration
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult

/**
 * The tablet results adapter under the name MapResultsFragment2 uses.
 */
typealias MiniPreviewTabletAdapter = TabletMapResultsAdapter

class TabletMapResultsAdapter (items : ArrayList<MapSearchResult>,
                               itemListener: (MapSearchResult) -> Unit,
                               private val activity: AppCompatActivity) : MapResultsAdapter (items, itemListener) {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder : RecyclerView.ViewHolder

        if (viewType == emptyViewType) {
            val view = inflater.inflate(R.layout.cell_empty, parent, false)
            viewHolder = EmptyViewHolder(view)
        } else {
            // Orientation is read when a holder is created, so holders already built keep their
            // layout until new ones are inflated.
            val orientation = activity.getResources().getConfiguration().orientation
            val inflatedView: View
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                inflatedView = inflater.inflate(R.layout.cell_mini_preview_tablet_landscape, parent, false)
            } else {
                inflatedView = inflater.inflate(R.layout.cell_mini_preview_tablet_portrait, parent, false)
            }
            viewHolder = PreviewViewHolder(inflatedView)
        }

        return viewHolder
    }
}
