/*
 * Binds the online-services row of a lot detail list, reading the lot from the shared
 * SchedaDettaglioModel.scheda rather than from constructor data. bind shows or hides the
 * visit-booking and assistance buttons from flags on that model and attaches a click handler to
 * each button. Booking a visit goes through a confirmation dialog before a WebViewActivity opens
 * with a URL built from the lot and its first asset. The zip button shows the progress bar and
 * passes the lot id to zipListener, whose completion callback hides the bar again.
 */
package app.auction.detail

import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.ProgressBar
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import constants.PreferenceKeys
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.ui.utils.WebViewActivity

class ServiziOnlineViewHolder(
    view: View,
    // Receives the lot id and a callback to run once the zip request has finished
    val zipListener: (Long, () -> Unit) -> Unit,
) : RecyclerView.ViewHolder(view) {

    private val TAG: String = ServiziOnlineViewHolder::class.java.simpleName

    /**
     * Runs on every bind, including recycled views, so each visibility is set in both branches;
     * otherwise state from a previously bound lot would carry over.
     */
    fun bind(activity: AppCompatActivity) {
        // Comparing with true treats a missing scheda, lotto or flag as not visitable, which hides
        // the button.
        val visitable = SchedaDettaglioModel.scheda?.lotto?.visitabile == true
        if (visitable) {
            itemView.findViewById<AppCompatButton>(R.id.button_booka_visit).apply {
                // A recycled view may have been hidden on an earlier bind.
                visibility = View.VISIBLE
                setOnClickListener { view -> showBookaVisitDialog(activity, view) }
            }
        } else {
            itemView.findViewById<AppCompatButton>(R.id.button_booka_visit).visibility = View.GONE
        }

        itemView.findViewById<AppCompatButton>(R.id.button_attachments_zip)
            .setOnClickListener { view -> showNotImplementedMessage(activity, view) }
        val bookAssistance = SchedaDettaglioModel.scheda?.viewButtonPrenotaAssistenza == true
        if (bookAssistance) {
            itemView.findViewById<AppCompatButton>(R.id.book_assistance).apply {
                visibility = View.VISIBLE
                setOnClickListener { view -> openAssistanceWebsite(view) }
            }
        } else {
            itemView.findViewById<AppCompatButton>(R.id.book_assistance).visibility = View.GONE
        }

        itemView.findViewById<AppCompatButton>(R.id.button_contact_caretaker).visibility =
            View.GONE

        // Hidden on every bind, so a spinner left visible by an unfinished request on a recycled
        // view starts hidden.
        itemView.findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
        itemView.findViewById<AppCompatButton>(R.id.button_attachments_zip)
            .setOnClickListener(::requestAttachmentsZip)

    }

    private fun showBookaVisitDialog(activity: AppCompatActivity, view: View) {
        // Not cancelable, so the dialog closes only through Cancel or through OK, which opens the
        // booking page.
        AlertDialog.Builder(activity)
            .setTitle(OIApplication.instance().getString(com.elmebex.astegiudiziarie.R.string.booka_visit_title))
            .setMessage(com.elmebex.astegiudiziarie.R.string.booka_visit_message)
            .setNegativeButton(android.R.string.cancel, null)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                openBookingPage(activity)
            }.setCancelable(false)
            .show()
    }

    private fun openBookingPage(activity: AppCompatActivity) {
        // Missing values are concatenated as the text null; for example, contentId 42 with an
        // empty beni list gives contentId=42&beneId=null.
        val url = "https://pvp.giustizia.it/pvp/it/prenotazione_visita.page?contentId=" +
                SchedaDettaglioModel.scheda?.lotto?.contentId + "&beneId=" + SchedaDettaglioModel
            .scheda?.lotto?.beni?.firstOrNull()?.idBenePVP
        activity.startActivity(
            Intent(activity, WebViewActivity::class.java)
                .putExtra(PreferenceKeys.ExtraKeys.urlExtra(), url)
        )
    }

    private fun showNotImplementedMessage(activity: AppCompatActivity, view: View) {
        Toast.makeText(activity, com.elmebex.astegiudiziarie.R.string.function_not_yet_implemented, Toast.LENGTH_SHORT).show()
    }

    private fun openAssistanceWebsite(view: View) {
        // FLAG_ACTIVITY_NEW_TASK is required because the intent is started from the application
        // context, not from an activity.
        Intent(Intent.ACTION_VIEW).setData(Uri.parse("https://www.auction-portal.example/PrenotaAssistenza/Index"))
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .let {
                OIApplication.instance().startActivity(it)
            }
    }

    private fun requestAttachmentsZip(view: View) {
        itemView.findViewById<ProgressBar>(R.id.progressBar).isVisible = true
        // A missing lot id is sent as -1. The listener must invoke the lambda when the request
        // finishes. The lambda looks up itemView at that moment, so it hides the spinner in
        // whatever row this holder shows then.
        zipListener.invoke(SchedaDettaglioModel.scheda?.lotto?.id ?: -1) {
            itemView.findViewById<ProgressBar>(R.id.progressBar).isVisible = false
        }

    }

}
