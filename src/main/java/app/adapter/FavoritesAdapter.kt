/*
 * Shows the current user's favourite auctions in a RecyclerView, reading them from
 * UserHelper.user.astePreferite on every count, type and bind call rather than keeping its own
 * copy. A logged-out user sees a single login/registration row, a logged-in user with no
 * favourites sees a single empty-state row, and otherwise each favourite gets a preview card. A
 * card whose favourite has no MiniPreview yet first fetches it through
 * SearchSingletons.searchRepository and stores it on the favourite. Then bindMiniPreview fills in
 * the texts, the photo or a placeholder icon, and an overlay for expired auctions. Taps on login,
 * signup, remove and the card itself go back through the constructor callbacks.
 */
package app.adapter

import app.network.AppConstants
import android.annotation.SuppressLint
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.AstaPreferitaHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.AstaPreferita
import com.elmebex.astegiudiziarie.comms.model.MiniPreview
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import app.search.SearchSingletons
import java.text.NumberFormat
import java.util.Locale

/**
 * The [FavoritesAdapter] is responsible for showing elements
 * of type [MiniPreview].
 */
class FavoritesAdapter(
    val onSingleTap: (asta: AstaPreferita) -> Unit,
    val onRemoveTap: (asta: AstaPreferita) -> Unit,
    val onLogin: () -> Unit,
    val onSignup: () -> Unit,
    private val onPushToggle: (item: AstaPreferita, isEnabled: Boolean) -> Unit,
    val activity: FragmentActivity
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * View-type ids for the three row layouts. getItemViewType returns one of them and
     * onCreateViewHolder switches on it, so the two must stay in step.
     */
    private var emptyStateViewType = 0
    private val miniPreviewViewType = 1
    private val unloggedViewType = 2

    private val inflater = LayoutInflater.from(activity)
    /**
     * Used only to tag warnings from failed preview fetches in bind.
     */
    private val logTag = MiniPreviewViewHolder::class.java.simpleName
    /**
     * Italian currency format, so a base price of 1500 shows as "1.500,00 €".
     */
    private val priceFormat = NumberFormat.getCurrencyInstance(Locale.ITALY)
    private val roleAndLot = OIApplication.context.getString(R.string.role_and_lot)

    /**
     * Reads the shared user state on each call. After login, logout or a change to the favourites
     * list, the adapter has to be notified for the row count to update.
     */
    override fun getItemCount(): Int {
        // A missing user or a null favourites list both count as zero favourites here.
        val size = when (UserHelper.user?.astePreferite?.size) {
            null -> 0
            else -> UserHelper.user!!.astePreferite!!.size
        }

        // With no user, no login or no favourites, the list still reports one row so the single
        // placeholder (empty state or login prompt) can be shown.
        return when {
            // A logged-out user with saved favourites still gets exactly one row, because the
            // login check wins over the list size.
            size == 0 || !UserHelper.isUserLogged() -> 1
            else -> UserHelper.user!!.astePreferite!!.size
        }
    }

    /**
     * Every row has the same type, so position is ignored. With three favourites and a logged-in
     * user, all three rows are previews.
     */
    override fun getItemViewType(position: Int): Int {
        return when {
            // Checked first, so the user!! dereference below only runs when someone is logged in.
            !UserHelper.isUserLogged() -> unloggedViewType
            (UserHelper.user!!.astePreferite?.size ?: 0) == 0 -> emptyStateViewType
            else -> miniPreviewViewType
        }
    }

    /**
     * Only preview rows carry per-position data. The empty-state and login rows are static, and
     * their listeners are attached in onCreateViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when {
            // The position indexes straight into the live favourites list, so it must match the
            // count returned by getItemCount.
            holder.itemViewType == miniPreviewViewType ->
                (holder as MiniPreviewViewHolder).bind(
                    UserHelper.user!!.astePreferite!![position]
                )
        }
    }

    /**
     * Inflates with attachToRoot false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        var vh: RecyclerView.ViewHolder? = null
        var v: View
        when {
            viewType == emptyStateViewType -> {
                v = inflater.inflate(R.layout.cell_aste_preferite_empty_state, parent, false)
                vh = EmptyViewHolder(v)
            }
            viewType == unloggedViewType -> {
                v = inflater.inflate(R.layout.cell_aste_preferite_unlogged, parent, false)
                vh = UnloggedViewHolder(v)
                // The login and register buttons are wired once at creation, since this row shows
                // the same content wherever it appears.
                vh.itemView.findViewById<Button>(R.id.button_login).setOnClickListener { onLogin() }
                vh.itemView.findViewById<Button>(R.id.button_register).setOnClickListener { onSignup() }
            }
            else -> {
                v = inflater.inflate(R.layout.cell_mini_preview_list_results, parent, false)
                vh = MiniPreviewViewHolder(v)
            }
        }

        return vh
    }

    /**
     * Clears the photo so a recycled card does not briefly show the previous favourite's image
     * while the next one loads. The safe call covers the placeholder layouts, which may have no
     * image view.
     */
    override fun onViewRecycled(holder: RecyclerView.ViewHolder) {
        super.onViewRecycled(holder)
        holder.itemView.findViewById<ImageView>(R.id.image)?.setImageDrawable(null);
    }

    /**
     * The [UnloggedViewHolder] asks the user to log in or register.
     */
    inner class UnloggedViewHolder(view: View): RecyclerView.ViewHolder(view) {

        /**
         * Colours the part of the login button text after the first "?". For text like "Account?
         * Log in", only " Log in" is blue. With no "?", indexOf gives -1, so the span starts at 0
         * and covers the whole text.
         */
        init {
            /* Set the colored text of the button to login */
            val color = ForegroundColorSpan(ContextCompat.getColor(OIApplication.context, R.color.asteGiudiziarieBlue))
            val spannableString =
                SpannableStringBuilder(OIApplication.context.getString(R.string.you_have_saved_searches_login))

            spannableString.setSpan(
                color,
                spannableString.indexOf("?") + 1,
                spannableString.lastIndex + 1,
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE
            )

            itemView.findViewById<Button>(R.id.button_login).text = spannableString
        }
    }

    /**
     * The [MiniPreviewViewHolder] shows the UI for each
     * mini preview.
     */
    inner class MiniPreviewViewHolder(v: View) : RecyclerView.ViewHolder(v) {
        /**
         * Resolved on first use and kept per holder. It is the background behind placeholder icons
         * and behind failed photo loads.
         */
        private val placeholderColor by lazy {
            ContextCompat.getColor(OIApplication.context, R.color.blue)
        }

        /**
         * Runs on every bind, including re-binds after notifyItemChanged, so each listener is
         * replaced with one that captures the current favourite.
         */
        @SuppressLint("SetTextI18n")
        fun bind(asta: AstaPreferita) {
            // Forces the card container visible whatever state the recycled view was left in.
            itemView.findViewById<ConstraintLayout>(R.id.layout_asta_preferita).visibility = View.VISIBLE
            // The tag marks which favourite this row currently shows. The fetch callback compares
            // it by identity, so a preview arriving after the row was reused is stored on its
            // favourite but not drawn over the new one.
            itemView.tag = asta
            /**
             * A favourite saved without a MiniPreview fetches it first.
             */
            if (asta.miniPreview == null) {
                // The fetched preview is stored on the favourite, so later binds of the same item
                // skip the request. An empty result with no errors binds nothing and logs nothing.
                // A row rebound to another favourite meanwhile is left to that favourite.
                SearchSingletons.searchRepository.fetchMiniPreviewsForAste(longArrayOf(asta.idAsta!!)) { previews, error ->
                    if (error == null && previews.isNotEmpty()) {
                        // Only the first returned preview is used; the request asks for one id.
                        asta.miniPreview = previews[0]
                        if (itemView.tag === asta) bindMiniPreview(asta.miniPreview!!, asta)
                    } else if (error != null) {
                        Log.w(logTag, error.toFullErrorString())
                    }
                }
            }
            else {
                bindMiniPreview(asta.miniPreview!!, asta)
            }


            // Hides the delete spinner left over from a previous use of the row. The delete button
            // only forwards the favourite; removal is up to the caller.
            itemView.findViewById<ProgressBar>(R.id.progressBarDelete).visibility = View.GONE
            itemView.findViewById<ImageButton>(R.id.buttonDelete).setOnClickListener(fun(v: View) {
                onRemoveTap(asta)
            })
            val notifica = itemView.findViewById<AppCompatImageButton>(R.id.iconNotifica)
            // Flips the push flag locally and updates the icon before the server call, so the icon
            // responds right away. The server result then shows a toast on error or redraws the
            // row on success.
            notifica.setOnClickListener(fun(v: View) {
                asta.notifichePush = !asta.notifichePush
                notifica.setImageResource(this.getNotificationIcon(asta))
                AstaPreferitaHelper.updateAstaPreferita(asta) { error: ResponseError? ->
                    if (error != null) {
                        Toast.makeText(
                            OIApplication.context,
                            error.toFullErrorString(), Toast.LENGTH_LONG
                        ).show()
                    } else {
                        // Finds the row again by the favourite's index in the live list, because
                        // the adapter position may have moved during the request.
                        val pos = UserHelper.user!!.astePreferite!!.indexOf(asta)
                        notifyItemChanged(pos)
                        notifica.setImageResource(if (asta.notifichePush) R.drawable.ic_notification_disabled else R.drawable.ic_notification_active)
                    }
                }
            })
            // The tap is ignored until the preview has loaded. It passes the favourite found at
            // the holder's position in the live list.
            itemView.setOnClickListener(fun(v: View){
                when {
                    asta.miniPreview != null -> onSingleTap(UserHelper.user!!.astePreferite!![this.position])
                }
            })
        }

        /**
         * Maps the push flag to its icon: active when enabled, disabled when not.
         */
        private fun getNotificationIcon(preferita: AstaPreferita): Int {
            return when (preferita.notifichePush){
                true  -> R.drawable.ic_notification_active
                false -> R.drawable.ic_notification_disabled
            }
        }

        /**
         * Attached to button_help in bindMiniPreview. It shows a fixed message explaining auctions
         * no longer advertised, and it can only be dismissed with its single Ok button.
         */
        private fun onHelpClick(v: View) {
            AlertDialog.Builder(activity)
                .setTitle("Cosa significa Asta non più in pubblicità?")
                .setMessage("Messaggio di spiegazione per l'utente del perchè quest'Asta non sia più visibile")
                .setCancelable(false)
                .setNeutralButton("Ok", null)
                .show()
        }

        /**
         * Every view is set explicitly, in both branches, because holders are reused and a field
         * left unset would keep the previous favourite's value.
         */
        fun bindMiniPreview(item: MiniPreview, asta: AstaPreferita) {
            // The spinner shown here is hidden again further down before any photo load starts, so
            // it appears only briefly.
            itemView.findViewById<ProgressBar>(R.id.progressBarImage).visibility = View.VISIBLE
            itemView.findViewById<TextView>(R.id.gender).text = item.categoria

            // A null base price shows the "not available" string instead of a formatted amount.
            when (val prezzoBase = item.prezzoBase) {
                null -> itemView.findViewById<TextView>(R.id.price).text = OIApplication.context.getString(R.string.prezzo_nd)
                else -> itemView.findViewById<TextView>(R.id.price).text = priceFormat.format(prezzoBase.toFloat())
            }

            itemView.findViewById<TextView>(R.id.throughfare).text =
                when {
                    // With a province the line reads like "Roma (RM)". A null or empty province
                    // leaves only the town name.
                    !TextUtils.isEmpty(item.provincia) -> item.comune + " (" + item.provincia + ")"
                    else -> item.comune
                }

            when {
                // A null address and the literal "-" are both treated as not geolocalised.
                item.indirizzo == null || item.indirizzo == "-" ->
                    itemView.findViewById<TextView>(R.id.address).text = OIApplication.context.getString(R.string.not_geolocalized)
                else -> itemView.findViewById<TextView>(R.id.address).text = item.indirizzo
            }

            itemView.findViewById<TextView>(R.id.court).text =
                when (item.tipologiaUfficio) {
                    // Only office type 1 wraps the court name in the tribunale_di_with_parameter
                    // template; any other value shows the name as it is.
                    1L ->
                        String.format(
                            OIApplication.context.getString(R.string.tribunale_di_with_parameter),
                            item.tribunale
                        )
                    else -> item.tribunale
                }

            itemView.findViewById<TextView>(R.id.role).text = item.ruoloFormattato

            when {
                // The colour and description are applied when present, but the lines after this
                // block hide both views, so they are never visible.
                item.semaforo != null ->
                    when {
                        item.semaforo?.color != null -> {
                            itemView.findViewById<ImageView>(R.id.pallino)
                                .setColorFilter(
                                    Color.parseColor(item.semaforo!!.color),
                                    PorterDuff.Mode.OVERLAY
                                )

                            itemView.findViewById<TextView>(R.id.status).text = item.semaforo?.descrizione
                        }
                    }
            }

            // Semaphore and status are always hidden; the esito is shown instead.
            itemView.findViewById<ImageView>(R.id.pallino).visibility = View.GONE
            itemView.findViewById<TextView>(R.id.status).visibility = View.GONE

            when {
                // The outcome shows only when it exists and its id is not 0; otherwise the view is
                // hidden so a recycled row does not keep an old outcome.
                item.esito != null && item.esito?.id != 0L -> {
                    itemView.findViewById<TextView>(R.id.esito).text = item.esito!!.descrizione
                    itemView.findViewById<TextView>(R.id.esito).visibility = View.VISIBLE
                }
                else -> itemView.findViewById<TextView>(R.id.esito).visibility = View.GONE
            }

            itemView.findViewById<TextView>(R.id.lot).text = String.format(
                "%s %s",
                OIApplication.context.getString(R.string.lot),
                item.numeroLottoFormattato?.lowercase()
            )

            // Used only to choose the placeholder icon when there is no photo URL.
            val type = TipologiaBene.TYPE.getById(item.idTipologia)

            // Placeholder styling applied before any load. A successful load switches to
            // CENTER_CROP.
            itemView.findViewById<ImageView>(R.id.image).scaleType = ImageView.ScaleType.CENTER
            itemView.findViewById<ImageView>(R.id.image).setBackgroundColor(Color.WHITE)

            itemView.findViewById<ProgressBar>(R.id.progressBarImage).visibility = View.GONE

            when {
                // The photo path is appended to the base server URL from AppConstants. The
                // callbacks restyle the row once Picasso finishes, and on error the image gets the
                // blue placeholder background.
                item.urlPhoto != null -> {
                    itemView.findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
                    val url = String.format("%s%s", AppConstants.serverUrl("https://www.photos.example"), item.urlPhoto)
                    Picasso.get()
                        .load(url)
                        .into(
                            itemView.findViewById<ImageView>(R.id.image),
                            object : Callback {
                                override fun onSuccess() {
                                    itemView.findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
                                    itemView.findViewById<ProgressBar>(R.id.progressBarImage).visibility = View.GONE
                                    itemView.findViewById<ImageView>(R.id.image).scaleType = ImageView.ScaleType.CENTER_CROP
                                }

                                override fun onError(e: Exception?) {
                                    itemView.findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
                                    itemView.findViewById<ImageView>(R.id.image)
                                        .setBackgroundColor(getBackgroundColor())
                                    itemView.findViewById<ProgressBar>(R.id.progressBarImage).visibility = View.GONE
                                    itemView.findViewById<ImageView>(R.id.image).scaleType = ImageView.ScaleType.CENTER
                                }
                            })
                }
            }

            when {
                // Without a photo URL no load is made; the icon for the property type is drawn
                // centred on the blue background.
                item.urlPhoto == null -> {
                    itemView.findViewById<ImageView>(R.id.image).visibility = View.VISIBLE
                    itemView.findViewById<ImageView>(R.id.image).setBackgroundColor(getBackgroundColor())
                    itemView.findViewById<ImageView>(R.id.image).setImageResource(type.placeholderIcon)
                    itemView.findViewById<ImageView>(R.id.image).scaleType = ImageView.ScaleType.CENTER
                }
            }

            // When the date pair has a second value it is shown as a from/to range; otherwise only
            // the first date is shown.
            val date = item.displayDate
            itemView.findViewById<TextView>(R.id.date).text = when {
                item.displayDate.second != null -> {
                    String.format(
                        OIApplication.context.getString(R.string.from_date_to_date),
                        date.first,
                        date.second
                    )
                }
                else -> date.first
            }
            // The safe call allows layouts without the online-sale banner.
            itemView.findViewById<ImageView>(R.id.asta_telematica_banner)?.visibility =
                when (item.venditaTelematica) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }

            // The notification toggle is hidden
            itemView.findViewById<AppCompatImageButton>(R.id.iconNotifica).visibility = View.GONE

            // Hidden by default, so a row that showed an expired auction before is reset when
            // reused.
            itemView.findViewById<ConstraintLayout>(R.id.overlay_screen).visibility = View.GONE
            val buttonHelp = itemView.findViewById<ImageButton>(R.id.button_help)
            buttonHelp.setOnClickListener(this::onHelpClick)
            // With an end-of-publication date in the past, the overlay covers the card with the
            // outcome and a remove button. Without a date, the overlay stays hidden and its remove
            // button gets no new listener.
            val dataFinePubblicazione = item.dataFinePubblicazione
            if (dataFinePubblicazione != null) {
                val timeExpiration = dataFinePubblicazione.time
                val timeCurrent = System.currentTimeMillis()
                itemView.findViewById<ConstraintLayout>(R.id.overlay_screen).visibility =
                    View.GONE
                itemView.findViewById<TextView>(R.id.overlay_description).visibility = View.GONE
                // Compares epoch milliseconds, so an end time of exactly now still counts as
                // current.
                if (timeExpiration < timeCurrent) {
                    itemView.findViewById<ConstraintLayout>(R.id.overlay_screen).visibility =
                        View.VISIBLE
                    itemView.findViewById<TextView>(R.id.overlay_description).visibility = View.VISIBLE
                    itemView.findViewById<TextView>(R.id.overlay_description).text = String.format(
                        "Esito: %s",
                        asta.miniPreview?.esito?.descrizione
                    )
                }
                itemView.findViewById<Button>(R.id.button_overlay_remove).setOnClickListener(fun(view: View) {
                    onRemoveTap(asta)
                })
            }
        }

        /**
         * Shared by the no-photo branch and the Picasso error callback so both use the same lazily
         * resolved colour.
         */
        fun getBackgroundColor(): Int {
            return placeholderColor
        }
    }
}
