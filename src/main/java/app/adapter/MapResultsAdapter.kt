/*
 * Turns a list of map search results into RecyclerView rows, with one empty-message row when the
 * list has no results. Each normal row is filled by PreviewViewHolder. It uses the MiniPreview
 * cached on the result, or fetches one through MapBoundsSearch and stores it on the result for
 * later binds. The item list is shared mutable state: the setters replace it wholesale, and
 * highlightItem sets a result's animate flag so that its next bind plays a one-off background
 * flash. Row clicks reach itemListener only for results whose preview has already arrived.
 */
package app.adapter

import app.network.AppConstants
import com.elmebex.astegiudiziarie.R
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.graphics.Color
import android.text.TextUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import app.search.MapBoundsSearch
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R as AppR
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
import com.elmebex.astegiudiziarie.comms.model.MiniPreview
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import com.squareup.picasso.Picasso
import com.squareup.picasso.Callback as ImageLoadCallback
import java.text.NumberFormat
import java.util.Locale

/**
 * The map results pager adapter under the name MapResultsFragment uses.
 */
typealias MiniPreviewAdapter = MapResultsAdapter

/**
 * The property setter is renamed to replaceItems for the JVM because its default name would clash
 * with the explicit setItems below. Neither setter notifies the adapter, so callers must call a
 * notify method after replacing the list.
 */
open class MapResultsAdapter (@set:JvmName("replaceItems") var items : ArrayList<MapSearchResult>,
                               val itemListener: (MapSearchResult) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Open, together with the view types below, so that TabletMapResultsAdapter can reuse the same
     * inflater and compare against the same type values.
     */
    open val inflater : LayoutInflater = LayoutInflater.from(OIApplication.appContext)

    open val emptyViewType = 0

    open val normalViewType = 1

    fun getResults() = items

    fun setItems(items: ArrayList<MapSearchResult>) {
        this.items = items
    }

    /**
     * The position must be a valid index into items. When the list is empty, position 0 is the
     * empty row and items[0] throws.
     */
    fun highlightItem(position : Int) {
        items[position].animate = true
        notifyItemChanged(position)
    }

    /**
     * The count never drops to 0. For example, 0 results give 1 row (the empty message) and 3
     * results give 3 rows.
     */
    override fun getItemCount(): Int {
        return if (items.size == 0) 1 else items.size
    }

    /**
     * The type depends only on whether the list is empty, never on the position, so rows are
     * either all previews or a single empty row.
     */
    override fun getItemViewType(position: Int): Int {
        return if (items.size == 0) emptyViewType else normalViewType
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {

        if (holder.itemViewType == normalViewType) {
            val viewHolder : PreviewViewHolder = holder as PreviewViewHolder
            // The click reads items[position] when tapped, not when bound. It ignores taps until
            // the preview is set, because bind fills miniPreview asynchronously.
            viewHolder.itemView.setOnClickListener {
                if (items[position].miniPreview != null) {
                    itemListener(items[position])
                }
            }
            viewHolder.bind(items[position])
        } else {
            val viewHolder : EmptyViewHolder = holder as EmptyViewHolder
            viewHolder.showMessage(OIApplication.appContext.getString(R.string.no_elements_to_show))
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val viewHolder : RecyclerView.ViewHolder

        if (viewType == emptyViewType) {
            val view = inflater.inflate(R.layout.cell_empty, parent, false)
            viewHolder = EmptyViewHolder(view)
        } else {
            val view = inflater.inflate(R.layout.cell_mini_preview_phone, parent, false)
            viewHolder = PreviewViewHolder(view)
        }

        return viewHolder
    }

    /**
     * Clears the photo so that a reused row does not show the previous lot's image while the new
     * one loads. The null check skips the empty cell, which has no image view.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        if (holder.itemView.findViewById<ImageView>(AppR.id.image) != null) {
            holder.itemView.findViewById<ImageView>(AppR.id.image).setImageDrawable(null)
        }
    }

    /**
     * The companion resolves formatter, string and colours once from the application context, and
     * every holder shares them. Prices use Italian currency formatting.
     */
    open class PreviewViewHolder (view: View) : RecyclerView.ViewHolder(view) {
        companion object {
            val TAG = PreviewViewHolder::class.java.simpleName
            private val currencyFormat = NumberFormat.getCurrencyInstance(Locale.ITALY)
            private val roleAndLot : String = OIApplication.appContext.getString(R.string.role_and_lot)
            private val whiteColor : Int = ContextCompat.getColor(OIApplication.appContext, R.color.white)
            private val lightBlueColor : Int = ContextCompat.getColor(OIApplication.appContext, R.color.very_light_blue)
        }

        /**
         * This colour is resolved per holder, on first use, as the background behind a missing or
         * failed photo.
         */
        val blueColor : Int by lazy {
            ContextCompat.getColor(OIApplication.appContext, R.color.blue)
        }

        @SuppressLint("SetTextI18n")
        open fun bind(result: MapSearchResult) {

            // Fetches the preview on first bind and caches it on the item, so later binds skip the
            // network call. idLotto must be non-null here.
            // A row rebound to another lot before the preview arrives is left to that lot.
            itemView.tag = result
            if (result.miniPreview == null) {

                MapBoundsSearch.fetchMiniPreviews(longArrayOf(result.idLotto!!), object : (Array<MiniPreview>, ResponseError?) -> Unit {
                    override fun invoke(previews: Array<MiniPreview>, error: ResponseError?) {
                        // On error the result keeps a null miniPreview, so the next bind fetches
                        // again and clicks on the row stay ignored.
                        if (error != null) Log.w(TAG, error.toFullErrorString())

                        // An empty answer (a lot the server no longer knows) binds nothing.
                        if (error == null && previews.isNotEmpty()) {
                            result.miniPreview = previews[0]
                            // The preview is cached on the result even when the row has moved on,
                            // so that lot's next bind skips the fetch.
                            if (itemView.tag === result) bindPreview(result.miniPreview!!, result.geolocalizzato)
                        }
                    }
                })
            } else {
                bindPreview(result.miniPreview!!, result.geolocalizzato)
            }

            // The flag is cleared before animating so that scrolling the row away and back does
            // not replay the flash.
            if (result.animate) {
                result.animate = false

                // ArgbEvaluator is needed because ofInt alone would interpolate the packed colour
                // as a plain number. With repeatCount 2 the 750 ms white→light blue→white cycle
                // plays three times, 2250 ms in total.
                val anim = ObjectAnimator.ofInt(itemView.findViewById<View>(R.id.container_layout), "backgroundColor", whiteColor, lightBlueColor, whiteColor)
                anim.duration = 750

                anim.setEvaluator(ArgbEvaluator())
                anim.repeatMode = ValueAnimator.REVERSE
                anim.repeatCount = 2
                anim.start()
            }
        }

        open fun bindPreview(item : MiniPreview, geolocalizzato: Boolean) {
            itemView.findViewById<ProgressBar>(AppR.id.progressBarImage).visibility = View.VISIBLE

            itemView.findViewById<TextView>(AppR.id.gender).text = item.categoria
            // A null base price shows the "not available" string instead of a formatted amount.
            if (item.prezzoBase != null) {
                itemView.findViewById<TextView>(AppR.id.price).text = currencyFormat.format(item.prezzoBase!!.toFloat())
            } else {
                itemView.findViewById<TextView>(AppR.id.price).text = OIApplication.appContext.getString(R.string.prezzo_nd)
            }

            // For example, comune "Milano" with provincia "MI" gives "Milano (MI)". A null or
            // empty province falls back to the comune alone, or to the placeholder string when
            // comune is null too.
            itemView.findViewById<TextView>(AppR.id.throughfare).text =
                    if (!TextUtils.isEmpty(item.provincia)) {
                        "${item.comune} (${item.provincia})"
                    } else {
                        item.comune ?: OIApplication.appContext.getString(R.string.locality_not_specified)
                    }
            if (item.indirizzo != null) {
                itemView.findViewById<TextView>(AppR.id.address).text = item.indirizzo!!
            }
            if (item.indirizzo == null) {
                itemView.findViewById<TextView>(AppR.id.address).text = OIApplication.appContext.getString(R.string.not_geolocalized)
            }

            itemView.findViewById<AppCompatImageView>(AppR.id.not_geolocalized_alert)?.setVisibility(View.GONE)

            itemView.findViewById<TextView>(AppR.id.court).text =
                    if (item.tipologiaUfficio != null && item.tipologiaUfficio == 1L) {
                        String.format(OIApplication.appContext.getString(R.string.tribunale_di_with_parameter), item.tribunale)
                    } else {
                        item.tribunale
                    }

            // Color.parseColor throws IllegalArgumentException on a malformed colour string. White
            // is used only when semaforo has no colour.
            if (item.semaforo != null) {
                itemView.findViewById<ImageView>(AppR.id.pallino).setColorFilter(Color.parseColor(
                        item.semaforo?.color ?: "#FFFFFF"), android.graphics.PorterDuff.Mode.OVERLAY)
                itemView.findViewById<TextView>(AppR.id.status).text = item.semaforo?.descrizione
            }

            itemView.findViewById<ImageView>(AppR.id.pallino).visibility = View.GONE
            itemView.findViewById<TextView>(AppR.id.status).visibility = View.GONE


            // The outcome label is shown only when esito exists and its id is non-zero. Both other
            // branches hide it, so a reused row never keeps a previous lot's outcome.
            item.esito?.apply {
                if (this.id != 0L) {
                    itemView.findViewById<TextView>(AppR.id.esito).apply {
                        text = descrizione
                        visibility = View.VISIBLE
                    }
                } else  {
                    itemView.findViewById<TextView>(AppR.id.esito).visibility = View.GONE
                }
            } ?: run {
                itemView.findViewById<TextView>(AppR.id.esito).visibility = View.GONE
            }

            //bind lot to card
            item.ruoloSenzaProvincia
            // The whole string is lowercased after the label, then only its first character is
            // title-cased. For example, label "lot" and number "UNICO" give "lot unico" and then
            // "Lot unico". trim drops the trailing space when the number is empty.
            val lotLabel = String.format("%s %s",
                    OIApplication.appContext.getString(R.string.lot),
                    item.numeroLottoFormattato?.lowercase())
                    .replaceFirstChar {
                        if (it.isLowerCase()) {
                            it.titlecase(Locale.getDefault())
                        }
                        else {
                            it.toString()
                        }
                    }.trim()

            itemView.findViewById<TextView>(AppR.id.lot).text = lotLabel

            // The type is used here only for its placeholder icon when no photo is requested.
            val tipologia = TipologiaBene.TYPE.getById(item.idTipologia)
            var photoRequested = false


            // Resets the image to its no-photo state before the branch below, so nothing from a
            // previous lot remains.
            itemView.findViewById<ProgressBar>(AppR.id.progressBarImage).visibility = View.GONE
            itemView.findViewById<ImageView>(AppR.id.image).scaleType = ImageView.ScaleType.CENTER
            itemView.findViewById<ImageView>(AppR.id.image).setBackgroundColor(Color.WHITE)

            if (item.urlPhoto != null) {
                itemView.findViewById<ImageView>(AppR.id.image).visibility = View.VISIBLE
                itemView.findViewById<ProgressBar>(AppR.id.progressBarImage).visibility = View.VISIBLE
                // The photo path is appended to the server base by plain concatenation. On success
                // the image is cropped to fill; on error it falls back to the blue background,
                // centred.
                Picasso.get().load(String.format("%s%s", AppConstants.serverUrl("https://www.listings.example"), item.urlPhoto)).into(
                        itemView.findViewById(AppR.id.image), object : ImageLoadCallback {
                    override fun onSuccess() {
                        itemView.findViewById<ProgressBar>(AppR.id.progressBarImage).visibility = View.GONE
                        itemView.findViewById<ImageView>(AppR.id.image).scaleType = ImageView.ScaleType.CENTER_CROP
                    }

                    override fun onError(e: Exception) {
                        itemView.findViewById<ImageView>(AppR.id.image).setBackgroundColor(blueColor)
                        itemView.findViewById<ProgressBar>(AppR.id.progressBarImage).visibility = View.GONE
                        itemView.findViewById<ImageView>(AppR.id.image).scaleType = ImageView.ScaleType.CENTER
                    }

                })
                photoRequested = true
            }

            // Without a photo URL, the row shows the property type's placeholder icon, centred on
            // blue.
            if (!photoRequested) {
                val image = itemView.findViewById<ImageView>(AppR.id.image)
                itemView.findViewById<ImageView>(AppR.id.image).setBackgroundColor(blueColor)
                image.setImageResource(tipologia.placeholderIcon)
                image.scaleType = ImageView.ScaleType.CENTER
            }

            val displayDate = item.displayDate
            itemView.findViewById<TextView>(AppR.id.date).text =
                    if (item.displayDate.second != null) {
                        String.format(OIApplication.appContext.getString(R.string.from_date_to_date), displayDate.first, displayDate.second)
                    } else {
                        displayDate.first
                    }

            // The safe call skips layouts that have no telematic-sale banner. Where it exists, it
            // shows only for telematic sales.
            itemView.findViewById<ImageView>(AppR.id.asta_telematica_banner)?.let {
                it.visibility = if (item.venditaTelematica) View.VISIBLE else View.GONE
            }
        }
    }
}
