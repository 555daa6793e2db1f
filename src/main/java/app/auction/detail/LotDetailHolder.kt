/*
 * Fills one lot-detail card from the detail record that SchedaDettaglioModel holds, and wires the
 * card's media pager and action buttons. bind reads that record once and sets the text fields. It
 * picks an outcome line from the sale's esito id. It then builds one ordered media list (photos,
 * then plans, then videos, then tours) that the jump buttons, the pager adapter and
 * PageChangeListener all share. PageChangeListener gets the same list and the per-type sublists,
 * so its per-type counter and button highlight depend on that fixed order. Attachment and
 * online-sale buttons start other activities through the holder's activity.
 */
package app.auction.detail

import com.elmebex.astegiudiziarie.R
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.text.format.DateUtils
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import app.adapter.MultimediaPagerAdapter
import com.elmebex.astegiudiziarie.utils.formatDate
import com.elmebex.astegiudiziarie.utils.formatTime
import constants.PreferenceKeys
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R.id
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.model.Allegato
import com.elmebex.astegiudiziarie.comms.model.Tipologia
import com.elmebex.astegiudiziarie.ui.utils.WebViewActivity
import com.elmebex.astegiudiziarie.ui.zoom.AttachmentsListActivity
import com.elmebex.astegiudiziarie.ui.zoom.GeneralSimpleItemChoiceActivity
import java.io.Serializable
import java.text.NumberFormat
import java.util.Locale

/**
 * Holds the hosting activity so that bind can show dialogs and start activities. The RecyclerView
 * context is not used for this.
 */
class LotDetailHolder(val activity: AppCompatActivity, itemView: View) : RecyclerView.ViewHolder(itemView){
    fun bind() {
        // The record is read from shared static state, so it must be set before bind runs. When it
        // is null, nothing is bound and the views keep their layout defaults.
        val scheda = SchedaDettaglioModel.getScheda()
        if (scheda != null) {
            val category = itemView.findViewById<TextView>(id.title)
            category.text = scheda.lotto?.categoria

            // Italian currency format with exactly two decimals. It groups with dots and uses a
            // comma for decimals, so 150000 shows as 150.000,00 with the euro sign.
            val formatter = NumberFormat.getCurrencyInstance(Locale.ITALY)
            formatter.maximumFractionDigits = 2
            formatter.minimumFractionDigits = 2

            val indirizzo = scheda.lotto?.indirizzo
            // A lot without an address gets the "not geolocalized" string instead of an empty
            // label.
            if(indirizzo != null){
                itemView.findViewById<TextView>(id.address).text = indirizzo
            }
            else{
                itemView.findViewById<TextView>(id.address).text = OIApplication.appContext.getString(R.string.not_geolocalized)
            }
            itemView.findViewById<TextView>(id.throughfare).text = String.format("%s (%s)", scheda.lotto?.comune, scheda.lotto?.siglaProvincia)
            scheda.vendita?.prezzoBase?.let {prezzoBase ->
                itemView.findViewById<TextView>(id.price).text = formatter.format(prezzoBase)
            }

            val activityContext = OIApplication.appContext
            // A default text is set first. It is then replaced by the formatted minimum offer, or
            // the label is hidden when there is no minimum offer.
            itemView.findViewById<TextView>(id.minimum_offer).text = String.format("%s %s",activityContext.getString(R.string.minimum_offer), activityContext.getString(R.string.not_available))

            scheda.vendita?.offertaMinima?.let {
                itemView.findViewById<TextView>(id.minimum_offer).text = String.format("%s %s",activityContext.getString(R.string.minimum_offer), formatter.format(it))
            }?:run{
                itemView.findViewById<TextView>(id.minimum_offer).visibility = View.GONE
            }

            // The esito id chooses the outcome line. 0 hides it. 1 appends the awarded price. 3
            // appends the next publication date. 4 and 5 block participation. 2 and 8 append a
            // presumed next sale date. Any other id shows only the description, and a missing
            // esito hides the line.
            val esito = scheda.vendita?.esito
            if (esito != null) {
                if(esito.id == 0L){
                    itemView.findViewById<TextView>(id.esito).visibility = View.GONE
                }
                else if(esito.id == 1L){
                    // prezzoAggiudicazione is a string. A null price leaves just the description.
                    itemView.findViewById<TextView>(id.esito).text = scheda.vendita?.prezzoAggiudicazione?.let {
                        try{
                            // Commas become dots so that toFloat can parse it. For example,
                            // "1234,5" becomes 1234.5 and is shown with the currency formatter.
                            String.format("%s a %s", esito.descrizione, formatter.format(it.replace(",", ".").toFloat()))
                        }catch (ex: Exception){
                            // Used when parsing throws. For example, "1.234,50" becomes
                            // "1.234.50", which toFloat rejects, so the raw dotted text is shown
                            // after a euro sign instead.
                            String.format("%s a € %s", esito.descrizione, it.replace(",", "."))
                        }
                    }?:run{
                        esito.descrizione
                    }
                }
                else if(esito.id == 3L){
                    val dataProssimaPubblicazione = scheda.vendita?.dataProssimaPubblicazione
                    if (dataProssimaPubblicazione != null) {
                        // The date string is read with the pattern yyyy-MM-dd'T'H:m:s. The %tR
                        // result is compared with "00:00" below, so a midnight value drops the
                        // time and prints only the date.
                        val hours = formatTime(DateUtils(), dataProssimaPubblicazione, "yyyy-MM-dd'T'H:m:s","%tR")
                        itemView.findViewById<TextView>(id.esito).text = String.format("%s al %s %s",
                            esito.descrizione,
                            formatDate(DateUtils(), dataProssimaPubblicazione, "yyyy-MM-dd'T'H:m:s"),
                            if(hours == "00:00") "" else "ore $hours")
                    } else {
                        // Without a next publication date, only the outcome description is shown.
                        itemView.findViewById<TextView>(id.esito).text = esito.descrizione
                    }
                }
                else if(esito.id == 4L){
                    itemView.findViewById<TextView>(id.esito).text = esito.descrizione
                    // The dialog cannot be dismissed by back or an outside tap, only by its Ok
                    // button. It is built on each bind that reaches this branch.
                    AlertDialog.Builder(activity).setTitle(R.string.warning).setMessage("A seguito di provvedimento di sospensione non è possibile partecipare alla vendita.").setCancelable(false).setPositiveButton("Ok",null).show()
                    // Hiding the pager and the media buttons here keeps them hidden even though
                    // the media code further down still builds and attaches an adapter.
                    itemView.findViewById<ConstraintLayout>(id.layout_view_pager).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(id.layout_images_buttons_container).visibility = View.GONE
                }
                else if(esito.id == 5L){
                    itemView.findViewById<TextView>(id.esito).text = esito.descrizione
                    // Same blocking behaviour as id 4, with a different message: the dialog, then
                    // the hidden pager and media buttons.
                    AlertDialog.Builder(activity).setTitle(R.string.warning).setMessage("A seguito di provvedimento di estinzione non è possibile partecipare alla vendita.").setCancelable(false).setPositiveButton("Ok",null).show()
                    itemView.findViewById<ConstraintLayout>(id.layout_view_pager).visibility = View.GONE
                    itemView.findViewById<LinearLayout>(id.layout_images_buttons_container).visibility = View.GONE
                }
                else if(esito.id == 2L || esito.id == 4L || esito.id == 8L){
                    // Like id 3 but with different wording. A null date shows only the
                    // description, and a midnight time is omitted through the same "00:00" check.
                    val dataProssimaPubblicazione = scheda.vendita?.dataProssimaPubblicazione
                    if(dataProssimaPubblicazione == null){
                        itemView.findViewById<TextView>(id.esito).text = esito.descrizione
                    }
                    else{
                        val hours = formatTime(DateUtils(), dataProssimaPubblicazione, "yyyy-MM-dd'T'H:m:s","%tR")
                        itemView.findViewById<TextView>(id.esito).text = String.format("%s - Prossima presunta vendita %s %s",
                            esito.descrizione,
                            formatDate(DateUtils(), dataProssimaPubblicazione, "yyyy-MM-dd'T'H:m:s"),
                            if(hours == "00:00") "" else "ore $hours")
                    }
                }
                else{
                    itemView.findViewById<TextView>(id.esito).text = esito.descrizione
                }
            }
            else{
                itemView.findViewById<TextView>(id.esito).visibility = View.GONE
            }

            // The status label and the traffic-light dot start hidden before the sale data is
            // read.
            itemView.findViewById<TextView>(id.status).visibility = View.GONE
            itemView.findViewById<ImageView>(id.pallino).visibility = View.GONE

            // The auction code is prefixed with "COD.".
            itemView.findViewById<TextView>(id.auction_code).text = String.format("COD. %s", scheda.lotto?.idAsta)

            // The order of the addAll calls sets the pager order: photos, plans, videos, then
            // tours. The jump buttons and PageChangeListener compute positions from this order.
            val items = ArrayList<Allegato>()
            // Only attachments with isVisible exactly true are kept, so a null flag counts as
            // hidden. A null attachment list leaves the sublist null rather than empty.
            val pictures = scheda.lotto?.allegati?.filter { it.tipologia == Tipologia.FO && it.isVisible == true }
            pictures?.let { items.addAll(it) }
            val planimetries = scheda.lotto?.allegati?.filter { it.tipologia == Tipologia.PL && it.isVisible == true }
            planimetries?.let { items.addAll(it) }
            val videos = scheda.lotto?.allegati?.filter { it.tipologia == Tipologia.MV && it.isVisible == true }
            videos?.let { items.addAll(it) }
            val tours = scheda.lotto?.allegati?.filter { it.tipologia == Tipologia.VT && it.isVisible == true }
            tours?.let { items.addAll(it) }

            val buttonPictures = itemView.findViewById<Button>(id.button_pictures)
            if(pictures != null && pictures.isNotEmpty()){
                // Photos come first in items, so the first photo is always at pager position 0.
                buttonPictures.setOnClickListener {
                    itemView.findViewById<ViewPager2>(id.pager_multimedia).setCurrentItem(0)
                }
                buttonPictures.visibility = View.VISIBLE
            }
            else{
                buttonPictures.visibility = View.GONE
            }

            val buttonPlanimetry = itemView.findViewById<Button>(id.button_planimetry)
            if(planimetries != null && planimetries.isNotEmpty()){
                buttonPlanimetry.setOnClickListener {
                    // The click jumps to the position of the first plan in the combined list. For
                    // example, with 3 photos the first plan is at index 3. indexOf uses equals, so
                    // the first equal entry wins.
                    itemView.findViewById<ViewPager2>(id.pager_multimedia).setCurrentItem(items.indexOf(planimetries.first()))
                }
                buttonPlanimetry.visibility = View.VISIBLE
            }
            else{
                buttonPlanimetry.visibility = View.GONE
            }

            val buttonVideo = itemView.findViewById<Button>(id.button_video)
            if(videos != null && videos.isNotEmpty()){
                buttonVideo.setOnClickListener {
                    // With 3 photos and 2 plans, the first video is at index 5. It is looked up at
                    // click time in the same list the adapter shows.
                    itemView.findViewById<ViewPager2>(id.pager_multimedia).setCurrentItem(items.indexOf(videos.first()))
                }
                buttonVideo.visibility = View.VISIBLE
            }
            else{
                buttonVideo.visibility = View.GONE
            }

            val buttonTour = itemView.findViewById<Button>(id.button_tour)
            if(tours != null && tours.isNotEmpty()){
                buttonTour.setOnClickListener {
                    // Tours are appended last, so their first index equals the number of photos,
                    // plans and videos together.
                    itemView.findViewById<ViewPager2>(id.pager_multimedia).setCurrentItem(items.indexOf(tours.first()))
                }
                buttonTour.visibility = View.VISIBLE
            }
            else{
                buttonTour.visibility = View.GONE
            }

            // The counter starts as "0 / N", where N counts every media type. PageChangeListener
            // replaces it with a per-type "k / size" once a page is selected.
            itemView.findViewById<TextView>(id.page_counter).text = String.format("0 / %d", items.size)
            val pagerMultimedia = itemView.findViewById<ViewPager2>(id.pager_multimedia)

            // The callback gets the same items list the adapter receives. Its position argument
            // therefore indexes items directly.
            pagerMultimedia.registerOnPageChangeCallback(PageChangeListener(items, this, pictures, planimetries, tours, videos))
            // No adapter is attached when there is no media, so the callback never reads an empty
            // list. The whole pager block is hidden instead.
            if(items.isNotEmpty()){
                pagerMultimedia.adapter = MultimediaPagerAdapter(items, activity)
            }
            else{
                itemView.findViewById<ConstraintLayout>(id.layout_view_pager).visibility = View.GONE
            }

            val vendita = scheda.vendita
            if(vendita != null){
                val semaforo = vendita.semaforo
                if(semaforo != null){
                    // A semaforo without a color falls back to white. The OVERLAY mode blends that
                    // color over the dot image.
                    itemView.findViewById<ImageView>(id.pallino).setColorFilter(Color.parseColor(semaforo.color?:"#FFFFFF"),PorterDuff.Mode.OVERLAY)
                    itemView.findViewById<TextView>(id.status).text = semaforo.descrizione
                }
            }
            itemView.findViewById<ImageView>(id.pallino).visibility = View.GONE
            itemView.findViewById<TextView>(id.status).visibility = View.GONE

            // Document-type attachments (AA, PE, OR, AV) are chosen without the isVisible filter
            // used for media. They open in a separate list screen rather than in the pager.
            val attachments = scheda.lotto?.allegati?.filter { (it.tipologia == Tipologia.AA || it.tipologia == Tipologia.PE || it.tipologia == Tipologia.OR || it.tipologia == Tipologia.AV) }
            val allegatiButton = itemView.findViewById<Button>(id.button_allegati)
            if(attachments != null && attachments.isNotEmpty()){
                allegatiButton.setOnClickListener {
                    // The filtered list is copied into an ArrayList so that it can travel as a
                    // Serializable extra. The lot is read again from SchedaDettaglioModel when the
                    // button is clicked, not when it is bound.
                    activity.startActivity(Intent(activity, AttachmentsListActivity::class.java).putExtra(PreferenceKeys.attachmentsKey(),attachments.toCollection(ArrayList<Allegato>()) as Serializable).putExtra(PreferenceKeys.modeKey(),GeneralSimpleItemChoiceActivity.MODE.attachments).putExtra(PreferenceKeys.lottoKey(),SchedaDettaglioModel.getScheda()?.lotto))
                }
                allegatiButton.visibility = View.VISIBLE
            }
            else{
                allegatiButton.visibility = View.GONE
            }

            // The online-sale banner is hidden whether or not the participate button is shown.
            itemView.findViewById<ImageView>(id.asta_telematica_banner).visibility = View.GONE
            // A null showATButton counts as false and hides the online-sale section.
            if(scheda.vendita?.showATButton == true){
                itemView.findViewById<AppCompatButton>(id.button_participate).text = scheda.vendita?.astaTelematicaButtontitle
                // With a sale id, the web view opens that sale's own page. Without one, it opens
                // the site's start page.
                val idVendita = scheda.vendita?.idVenditaTelematicaAT
                if (idVendita != null) {
                    itemView.findViewById<AppCompatButton>(id.button_participate).setOnClickListener{
                        activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra(PreferenceKeys.webUrlKey(),"https://www.online-sales.example/scheda.aspx?scheda=$idVendita"))
                    }
                }
                else{
                    itemView.findViewById<AppCompatButton>(id.button_participate).setOnClickListener{
                        activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra(PreferenceKeys.webUrlKey(),"https://www.online-sales.example"))
                    }
                }
            }
            else{
                // The safe call skips hiding when the layout has no view with this id.
                itemView.findViewById<ConstraintLayout>(id.layout_vendita_telematica)?.visibility = View.GONE
            }
        }

    }


    /**
     * A nested class rather than an inner one, so it reaches the card's views through the holder
     * passed in. The sublists must be the same objects that were added to items, so that indexOf
     * finds them.
     */
    class PageChangeListener(private val items: List<Allegato>, private val holder: LotDetailHolder, private val pictures: List<Allegato>?, private val planimetries: List<Allegato>?, private val tours: List<Allegato>?, private val videos: List<Allegato>?) : ViewPager2.OnPageChangeCallback(){
        override fun onPageSelected(position: Int) {
            super.onPageSelected(position)
            // items[position] relies on the adapter being built from the same list. A null or
            // unlisted type falls to the empty else branch and leaves the counter and buttons as
            // they were.
            val tipologia: Tipologia? = items[position].tipologia
            val activityContext = OIApplication.appContext

            // Updates the page counter and highlights the button of the selected media type
            when(tipologia){
                Tipologia.FO -> {
                    // Photos fill the first positions of items, so position + 1 is the photo's
                    // number. For example, position 2 with 3 photos shows "3 / 3".
                    holder.itemView.findViewById<TextView>(id.page_counter).text = String.format("%d / %d", position + 1, pictures?.size?:0)
                    holder.itemView.findViewById<Button>(id.button_pictures).setTextColor(ContextCompat.getColor(activityContext, R.color.white))
                    holder.itemView.findViewById<Button>(id.button_pictures).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.blue))
                    holder.itemView.findViewById<Button>(id.button_planimetry).setTextColor(ContextCompat.getColor(activityContext, R.color.asteGiudiziarieBlue))
                    holder.itemView.findViewById<Button>(id.button_planimetry).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.very_light_blue))
                    holder.itemView.findViewById<Button>(id.button_tour).setTextColor(ContextCompat.getColor(activityContext, R.color.asteGiudiziarieBlue))
                    holder.itemView.findViewById<Button>(id.button_tour).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.very_light_blue))
                    holder.itemView.findViewById<Button>(id.button_video).setTextColor(ContextCompat.getColor(activityContext, R.color.asteGiudiziarieBlue))
                    holder.itemView.findViewById<Button>(id.button_video).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.very_light_blue))
                }
                Tipologia.PL -> {
                    // The number is relative to the plans only. With 3 photos and 2 plans,
                    // position 3 is the first plan, indexOf gives 0, and the counter reads "1 /
                    // 2".
                    holder.itemView.findViewById<TextView>(id.page_counter).text = String.format("%d / %d", (planimetries?.indexOf(items[position])?:0) + 1, planimetries?.size?:0)
                    holder.itemView.findViewById<Button>(id.button_pictures).setTextColor(ContextCompat.getColor(activityContext, R.color.asteGiudiziarieBlue))
                    holder.itemView.findViewById<Button>(id.button_pictures).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.very_light_blue))
                    holder.itemView.findViewById<Button>(id.button_planimetry).setTextColor(ContextCompat.getColor(activityContext, R.color.white))
                    holder.itemView.findViewById<Button>(id.button_planimetry).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.blue))
                    holder.itemView.findViewById<Button>(id.button_tour).setTextColor(ContextCompat.getColor(activityContext, R.color.asteGiudiziarieBlue))
                    holder.itemView.findViewById<Button>(id.button_tour).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.very_light_blue))
                    holder.itemView.findViewById<Button>(id.button_video).setTextColor(ContextCompat.getColor(activityContext, R.color.asteGiudiziarieBlue))
                    holder.itemView.findViewById<Button>(id.button_video).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.very_light_blue))
                }
                Tipologia.VT -> {
                    // The tour number comes from the tour's index within the tours sublist, not
                    // from the pager position. Like the plans case, it relies on indexOf finding
                    // this entry.
                    holder.itemView.findViewById<TextView>(id.page_counter).text = String.format("%d / %d", (tours?.indexOf(items[position])?:0) + 1, tours?.size?:0)
                    holder.itemView.findViewById<Button>(id.button_pictures).setTextColor(ContextCompat.getColor(activityContext, R.color.asteGiudiziarieBlue))
                    holder.itemView.findViewById<Button>(id.button_pictures).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.very_light_blue))
                    holder.itemView.findViewById<Button>(id.button_planimetry).setTextColor(ContextCompat.getColor(activityContext, R.color.asteGiudiziarieBlue))
                    holder.itemView.findViewById<Button>(id.button_planimetry).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.very_light_blue))
                    holder.itemView.findViewById<Button>(id.button_tour).setTextColor(ContextCompat.getColor(activityContext, R.color.white))
                    holder.itemView.findViewById<Button>(id.button_tour).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.blue))
                    holder.itemView.findViewById<Button>(id.button_video).setTextColor(ContextCompat.getColor(activityContext, R.color.asteGiudiziarieBlue))
                    holder.itemView.findViewById<Button>(id.button_video).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.very_light_blue))
                }
                Tipologia.MV -> {
                    // Videos sit between plans and tours in items, so their count is also taken
                    // from their own sublist. With 3 photos, 2 plans and 2 videos, position 6
                    // shows "2 / 2".
                    holder.itemView.findViewById<TextView>(id.page_counter).text = String.format("%d / %d", (videos?.indexOf(items[position])?:0) + 1, videos?.size?:0)
                    holder.itemView.findViewById<Button>(id.button_pictures).setTextColor(ContextCompat.getColor(activityContext, R.color.asteGiudiziarieBlue))
                    holder.itemView.findViewById<Button>(id.button_pictures).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.very_light_blue))
                    holder.itemView.findViewById<Button>(id.button_planimetry).setTextColor(ContextCompat.getColor(activityContext, R.color.asteGiudiziarieBlue))
                    holder.itemView.findViewById<Button>(id.button_planimetry).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.very_light_blue))
                    holder.itemView.findViewById<Button>(id.button_tour).setTextColor(ContextCompat.getColor(activityContext, R.color.asteGiudiziarieBlue))
                    holder.itemView.findViewById<Button>(id.button_tour).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.very_light_blue))
                    holder.itemView.findViewById<Button>(id.button_video).setTextColor(ContextCompat.getColor(activityContext, R.color.white))
                    holder.itemView.findViewById<Button>(id.button_video).setBackgroundColor(ContextCompat.getColor(activityContext, R.color.blue))
                }
                else -> {

                }
            }
        }
    }
}
