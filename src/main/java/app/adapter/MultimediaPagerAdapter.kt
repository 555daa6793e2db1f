/*
 * Binds one page for each Allegato in items, read by position. The adapter never changes the list,
 * so the caller must notify it of any change. Video (MV) and virtual tour (VT) pages show the
 * placeholder with a play icon and start another activity, with filePath as the extra, from the
 * activity passed in. Every other kind hides the icon, removes the page's click listener and loads
 * filePath into the image with Picasso.
 */
package app.adapter

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.model.Allegato
import com.elmebex.astegiudiziarie.comms.model.Tipologia
import com.elmebex.astegiudiziarie.ui.media.VideoActivity
import com.elmebex.astegiudiziarie.ui.utils.WebViewActivity
import com.squareup.picasso.Picasso
import constants.ExtraKeys
import constants.PreferenceKeys

/**
 * Pages of the lot gallery. Photos and floor plans show the image at Allegato.filePath; a video
 * page opens VideoActivity and a virtual tour page opens its URL in WebViewActivity.
 */
class MultimediaPagerAdapter(
    private val items: ArrayList<Allegato>,
    private val activity: AppCompatActivity
) : RecyclerView.Adapter<MultimediaPagerAdapter.PageViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PageViewHolder {
        // The view is inflated from the activity, so it takes the activity's theme. attachToRoot
        // is false because RecyclerView adds the view itself.
        val view = LayoutInflater.from(activity).inflate(R.layout.cell_multimedia_page, parent, false)
        return PageViewHolder(view)
    }

    override fun getItemCount() = items.size

    override fun onBindViewHolder(holder: PageViewHolder, position: Int) {
        holder.bind(items[position], activity)
    }

    /**
     * The holder caches no views; bind looks them up again on every call.
     */
    class PageViewHolder(view: View) : RecyclerView.ViewHolder(view) {

        fun bind(item: Allegato, activity: AppCompatActivity) {
            val image = itemView.findViewById<ImageView>(R.id.image)
            val play = itemView.findViewById<ImageView>(R.id.play)
            // A recycled page may still be waiting for an earlier photo.
            Picasso.get().cancelRequest(image)
            // Each branch sets the play icon's visibility and the click listener, because a
            // recycled page keeps whatever its previous item left there.
            when (item.tipologia) {
                Tipologia.MV -> {
                    image.setImageResource(R.drawable.placeholder)
                    play.visibility = View.VISIBLE
                    itemView.setOnClickListener {
                        // The video always opens at position 0.
                        activity.startActivity(Intent(activity, VideoActivity::class.java)
                            .putExtra(PreferenceKeys.videoUrlKey(), item.filePath)
                            .putExtra(PreferenceKeys.videoPositionKey(), 0))
                    }
                }
                Tipologia.VT -> {
                    image.setImageResource(R.drawable.placeholder)
                    play.visibility = View.VISIBLE
                    itemView.setOnClickListener {
                        activity.startActivity(Intent(activity, WebViewActivity::class.java)
                            .putExtra(ExtraKeys.urlKey(), item.filePath))
                    }
                }
                else -> {
                    play.visibility = View.GONE
                    itemView.setOnClickListener(null)
                    // Any kind other than MV and VT comes here, documents such as PE or AV
                    // included, and Picasso tries to load its filePath as an image. The
                    // placeholder stays up until the load succeeds.
                    Picasso.get().load(item.filePath).placeholder(R.drawable.placeholder).into(image)
                }
            }
        }
    }
}
