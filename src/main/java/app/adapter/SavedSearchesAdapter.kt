/*
 * Lists the logged-in user's saved searches, read directly from UserHelper.user.ricercheSalvate,
 * and falls back to a single unlogged or empty-state cell. Every row in one pass shares a single
 * view type, chosen by login state and list size. Each saved-search row parses its stored JSON
 * parameters, shows the last-view date and wires delete, rename, open and e-mail switch actions to
 * the constructor callbacks. Binding also starts an asynchronous count whose result updates the
 * row only if the row still shows the same item. Opening a row stamps the current time as the last
 * view, sends it to the server and hands the item to itemListener without waiting.
 */
package app.adapter

import android.annotation.SuppressLint
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.INVISIBLE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Switch
import android.widget.TextView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.Gson
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.RicercaSalvataHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.RicercaSalvata
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene

import app.search.MapBoundsSearch
import com.elmebex.astegiudiziarie.utils.formatDate
import com.elmebex.astegiudiziarie.utils.parseDate

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class SavedSearchesAdapter(val itemListener: (RicercaSalvata) -> Unit,
                           val deleteListener: (RicercaSalvata) -> Unit,
                           val notificationsListener: (RicercaSalvata) -> Unit,
						   val renameListener: (RicercaSalvata) -> Unit,
                           val loginListener: () -> Unit,
                           val registerListener: () -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>()
{
    private val inflater: LayoutInflater = LayoutInflater.from(OIApplication.appContext)

	private val emptyStateType = 0
	private val contentType = 1
	private val unloggedType = 2

    companion object {
        /**
         * Pattern that parseDate uses to read dataUltimaVisualizzazione.
         */
        val DATE_PATTERN = "yyyy-MM-dd'T'H:m:s"
        private val dateFormat = SimpleDateFormat(DATE_PATTERN, Locale.getDefault())
        private val numberFormat = NumberFormat.getCurrencyInstance(Locale.ITALY)
        private val currencyFormat by lazy {
            NumberFormat.getCurrencyInstance(Locale.ITALY).apply {
                maximumFractionDigits = 2
            }
        }
    }

    inner class SavedSearchViewHolder(view: View) : RecyclerView.ViewHolder(view)
    {
        private val tag = SavedSearchViewHolder::class.java.simpleName

        @SuppressLint("SetTextI18n")
        fun bind(item: RicercaSalvata)
        {
	        val gson = Gson()
	        // Parses a fresh SearchParameters on each bind, so the change made below never touches
	        // the saved JSON.
	        val parameters: SearchParameters = gson.fromJson(item.jsonParameters, SearchParameters::class.java)

	        val dataUltimaVisualizzazione = item.dataUltimaVisualizzazione

	        val calendar = DateUtils().parseDate(dataUltimaVisualizzazione, DATE_PATTERN)

	        if (calendar != null) {
		        // Each %t conversion consumes its own argument, hence the same calendar five
		        // times. The result has a zero-padded day and month, a four-digit year and a
		        // 24-hour time.
		        val dateFormatted = String.format("Ultima ricerca il %td-%tm-%tY %tH:%tM", calendar, calendar, calendar, calendar, calendar)
		        itemView.findViewById<TextView>(R.id.date).text = dateFormatted
	        } else {
                itemView.findViewById<TextView>(R.id.date).text =  "Data non disponibile"
	        }


			// The count further down runs with dataPubblicazioneDa set to the last-view date
			// instead of the stored value.
			parameters.dataPubblicazioneDa = item.dataUltimaVisualizzazione

	        itemView.findViewById<TextView>(R.id.search_name).text = item.descrizione
	        // Falls back to "Ricerca" when genere matches no TipologiaBene entry.
	        itemView.findViewById<TextView>(R.id.category).text = TipologiaBene.GENDER.getByName(parameters.genere)?.name ?: "Ricerca"
	        itemView.findViewById<TextView>(R.id.summary).text = parameters.summary

			// Resets the delete spinner that onDeleteClick may have left visible on a reused row.
			itemView.findViewById<ProgressBar>(R.id.progress_bar_delete).visibility = INVISIBLE
	        itemView.findViewById<AppCompatButton>(R.id.buttonDelete).setOnClickListener {
				onDeleteClick(this, this@SavedSearchesAdapter, item, it)
	        }

			itemView.findViewById<AppCompatButton>(R.id.buttonRename).setOnClickListener {
                onRenameClick(this@SavedSearchesAdapter, item, it)
            }

			itemView.findViewById<TextView>(R.id.price).visibility = GONE

            itemView.setOnClickListener {
                onItemClick(item, this@SavedSearchesAdapter, this, it)
            }

            val switchEmail = itemView.findViewById<Switch>(R.id.switch_email)

            // With no user, or with global mail notifications off, the switch is disabled and
            // drawn at 0.4 alpha but still shows the search's own setting.
            val mailNotificationsEnabled = UserHelper.user?.notificheMail ?: false
            switchEmail.isEnabled = mailNotificationsEnabled
            switchEmail.alpha = if (mailNotificationsEnabled) 1.0f else 0.4f

	        switchEmail.setOnCheckedChangeListener(null) // Detach the listener so setting the checked state does not notify it
	        switchEmail.isChecked = item.notificheMail
            switchEmail.setOnCheckedChangeListener { button, isChecked ->
	            onNotificationsChanged(this@SavedSearchesAdapter, item, button, isChecked)
            }

	        // Resets the status views before the asynchronous count, so a recycled row does not
	        // show a previous item's result (nor keep its area hidden).
	        itemView.findViewById<ConstraintLayout>(R.id.layout_bottom).visibility = VISIBLE
	        itemView.findViewById<ImageView>(R.id.image_new_searches).visibility = GONE
	        itemView.findViewById<TextView>(R.id.status).visibility = GONE
			itemView.findViewById<ProgressBar>(R.id.progress_bar_loading).visibility = VISIBLE

			// calculate new entries
			// The row may show another search by the time the count arrives: that count is dropped.
			itemView.tag = item
			// If count itself throws, the stack trace is printed and the loading spinner stays
			// visible.
			try {
				MapBoundsSearch.count(parameters, false) { count, error ->
					if (itemView.tag !== item) return@count
					itemView.findViewById<ProgressBar>(R.id.progress_bar_loading).visibility = GONE

					// On error the row keeps the bottom area visible with no status text.
					if (error != null)
					{
						Log.w(tag, error.toString())
					}

					if (error == null)
					{
						// Example: a count of 1 shows the singular message, a count of 4 is passed
						// into the plural string, and 0 hides the whole bottom area.
						if (count > 0)
						{
							itemView.findViewById<ImageView>(R.id.image_new_searches).visibility = VISIBLE
							itemView.findViewById<TextView>(R.id.status).visibility = VISIBLE
							itemView.findViewById<TextView>(R.id.status).text = if (count == 1)
							{
								OIApplication.appContext.getString(R.string.theres_a_new_asset_in_the_search)
							} else
							{
								String.format(OIApplication.appContext.getString(R.string.there_are_n_more_assets), count)
							}
						} else
						{
							itemView.findViewById<ConstraintLayout>(R.id.layout_bottom).visibility = GONE
						}
					}
				}
			} catch (exception: Exception){
				exception.printStackTrace()
			}
	    }

        private fun onNotificationsChanged(adapter: SavedSearchesAdapter, item: RicercaSalvata, button: CompoundButton, isChecked: Boolean) {
	        adapter.notificationsListener(item)
        }

        private fun onItemClick(item: RicercaSalvata, adapter: SavedSearchesAdapter, holder: SavedSearchViewHolder, view: View) {
	        // Mutates the item in place, so the next bind of this row shows the new date even
	        // before the server replies.
	        val dataUltimaVisualizzazione = Calendar.getInstance()
			item.dataUltimaVisualizzazione = DateUtils().formatDate(dataUltimaVisualizzazione.timeInMillis)

			  // The update runs asynchronously. Its success flag is ignored and an error is only
			  // logged, so itemListener below is called at once either way.
			  RicercaSalvataHelper.updateRicercaSalvata(item)
	        { success: Boolean?, error: ResponseError? ->

		        error?.let {
			        Log.w(holder.tag, it.toFullErrorString())
		        }
	        }
	        adapter.itemListener(item)
        }

        private fun onDeleteClick(holder: SavedSearchViewHolder, adapter: SavedSearchesAdapter, item: RicercaSalvata, view: View) {
            // The spinner is only shown here; removing the row is left to deleteListener. The next
            // bind hides the spinner again.
            holder.itemView.findViewById<ProgressBar>(R.id.progress_bar_delete).visibility = VISIBLE
            adapter.deleteListener(item)
        }

		private fun onRenameClick(adapter: SavedSearchesAdapter, item: RicercaSalvata, view: View) {
			adapter.renameListener(item)
        }
    }

    inner class UnloggedViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        init {
	        // Colours the text after the first "?" through the end. If there is no "?", indexOf
	        // gives -1, so the span starts at 0 and covers the whole text.
	        val color = ForegroundColorSpan(ContextCompat.getColor(OIApplication.appContext, R.color.asteGiudiziarieBlue))

			val cs = SpannableStringBuilder(OIApplication.appContext.getString(R.string.hai_gia_delle_ricerche_salvete))
			cs.setSpan(color, cs.indexOf("?")+1, cs.lastIndex+1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

            val buttonLogin = itemView.findViewById<Button>(R.id.button_login)
            buttonLogin.text = cs
        }
    }

	override fun getItemCount(): Int {
		// An empty or missing list, or no login, still yields 1 row for the placeholder cell. Three
		// saved searches of a logged-in user yield 3 rows.
		return if (UserHelper.isUserLogged() && (UserHelper.user?.ricercheSalvate?.size ?: 0) != 0) (UserHelper.user?.ricercheSalvate?.size ?: 1) else 1
	}

	override fun getItemViewType(position: Int): Int {
		// A logged-out user gets the unlogged cell even if a list of saved searches is still
		// present.
		return if (!UserHelper.isUserLogged()) {
			unloggedType
		} else if ((UserHelper.user?.ricercheSalvate?.size ?: 0) == 0) {
			emptyStateType
		} else
		{
			contentType
		}
	}

	/**
	 * Only content rows need binding: the empty cell is static and the unlogged buttons are wired
	 * in onCreateViewHolder. The content type is returned only when the user and a non-empty list
	 * exist, so the !! calls hold at that moment.
	 */
	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		if (holder.itemViewType == contentType)
		{
			(holder as SavedSearchViewHolder).bind(UserHelper.user!!.ricercheSalvate!![position])
		}
	}

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
	        emptyStateType -> {
		        val view = inflater.inflate(R.layout.cell_ricerche_salvate_empty_state, parent, false)
		        EmptyViewHolder(view)
	        }
	        // Listeners are set once at creation because onBindViewHolder does nothing for this
	        // type.
	        unloggedType -> {
                val view = inflater.inflate(R.layout.cell_ricerche_salvate_unlogged, parent, false)
                UnloggedViewHolder(view).apply {
                    itemView.findViewById<Button>(R.id.button_login).setOnClickListener {
                        onLoginClick(this@SavedSearchesAdapter, it)
                    }
                    itemView.findViewById<Button>(R.id.button_register).setOnClickListener {
                        onRegisterClick(this@SavedSearchesAdapter, it)
                    }
                }
            }
            else -> {
                val view = inflater.inflate(R.layout.cell_lista_ricerca_salvata, parent, false)
                SavedSearchViewHolder(view)
            }
        }
    }

    private fun onLoginClick(adapter: SavedSearchesAdapter, view: View) {
        adapter.loginListener()
    }

    private fun onRegisterClick(adapter: SavedSearchesAdapter, view: View) {
        adapter.registerListener()
    }
}
