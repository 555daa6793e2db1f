/*
 * Card that lets the user report an error about the current lot by email. bindReportButton fills
 * the code and publication lines from the shared scheda and wires the report button. A click loads
 * error types through TipologiaSegnalazioneErroreHelper and lists them in a dialog, and the chosen
 * description goes into the subject of a send intent opened through a chooser. The expand hooks do
 * nothing, so the inherited toggle only swaps the arrow and calls clearContent.
 */
package app.auction.detail

import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Typeface
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.TipologiaSegnalazioneErroreHelper
import constants.PreferenceKeys

class ReportErrorCellHolder(view: View, val activity: AppCompatActivity) : DetailCellHolder(view) {

    override fun expandContent(vararg args: Any?) {
        // NOP
    }

    override fun expandContentWide(vararg args: Any?) {
        // NOP
    }

    private fun sendReportEmail(tipoErrore: String?) {
        val intent = Intent(Intent.ACTION_SEND)
        // The message/rfc822 type steers the chooser toward email apps.
        intent.type = "message/rfc822"
        intent.putExtra(Intent.EXTRA_EMAIL, arrayOf(PreferenceKeys.ExtraKeys.reportEmail()))
        // Without an idAsta the subject is left out entirely; otherwise the format receives the id
        // as a Long followed by the chosen description.
        scheda?.lotto?.idAsta?.toLong()?.let { idAsta ->
            intent.putExtra(Intent.EXTRA_SUBJECT, String.format(OIApplication.appContext.getString(R.string.reporting_on_lot), idAsta, tipoErrore))
        }
        try {
            // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK; when no app
            // can handle the intent, a short toast is shown instead.
            OIApplication.appContext.startActivity(Intent.createChooser(intent, OIApplication.appContext.getString(R.string.send_with)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (ex: ActivityNotFoundException) {
            Toast.makeText(OIApplication.appContext, OIApplication.appContext.getString(R.string.no_email_client_installed), Toast.LENGTH_SHORT).show()
        }
    }

    fun bindReportButton() {
        itemView.findViewById<AppCompatButton>(R.id.button_segnala).setOnClickListener {
            // Error types are fetched again on every click; the callback's second argument is
            // ignored, and the dialog index maps straight back into items.
            TipologiaSegnalazioneErroreHelper.getTipologieSegnalazioneErrori { list, _ ->
                val items = list.map { it.descrizione }.toTypedArray()
                AlertDialog.Builder(activity)
                        .setTitle("Tipologia di errore")
                        .setItems(items) { _, which -> sendReportEmail(items[which]) }
                        .show()
            }
        }

        scheda?.lotto?.idAsta?.toLong()?.let {
            val ssb = SpannableStringBuilder("Scheda ")
            val start = ssb.length
            ssb.append("COD. $it")
            // Only the "COD. <id>" part is bold, from its start offset to the end of the builder.
            ssb.setSpan(StyleSpan(Typeface.BOLD), start, ssb.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
            itemView.findViewById<TextView>(R.id.code).text = ssb
        }
        // replace with ignoreCase swaps every "il", in any case, for "dal", including occurrences
        // inside longer words.
        scheda?.vendita?.periodoPubblicazione?.replace("il", "dal", true)?.let { itemView.findViewById<TextView>(R.id.publication).text = it }
    }
}
