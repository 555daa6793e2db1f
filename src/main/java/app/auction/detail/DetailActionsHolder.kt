/*
 * Shows or hides a detail row's action buttons based on the shared SchedaDettaglioModel.scheda,
 * and opens follow-up screens when they are tapped. bind reads the current scheda each time it
 * runs, so the scheda must be set before binding. The previous-sales button appears only for a
 * non-empty sales list. The info and offer buttons appear only when the procedure's court id is
 * 46. The companion functions build Intents using PreferenceKeys extras and start them from the
 * given activity.
 */
package app.auction.detail

import android.content.Intent
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.model.VenditaPrecedente
import com.elmebex.astegiudiziarie.ui.zoom.GeneralSimpleItemChoiceActivity
import com.elmebex.astegiudiziarie.ui.zoom.SimpleTextActivity
import com.elmebex.astegiudiziarie.ui.zoom.VenditePrecedentiListActivity
import constants.PreferenceKeys

class DetailActionsHolder(view: View): RecyclerView.ViewHolder(view) {
    fun bind(activity: AppCompatActivity) {
        // Hiding the button first stops a recycled holder from keeping it visible when the list is
        // null or empty.
        itemView.findViewById<Button>(R.id.button_previous_sales).visibility = GONE
        SchedaDettaglioModel.scheda?.venditePrecedenti?.let {
            if (it.isNotEmpty()) {
                itemView.findViewById<Button>(R.id.button_previous_sales).visibility =
                    VISIBLE
                // The click lambda keeps the non-empty list from this bind, not whatever the
                // scheda holds later.
                itemView.findViewById<Button>(R.id.button_previous_sales)
                    .setOnClickListener { v -> openPreviousSales(activity, it, v) }
            }
        }
        // The info and offer presentation buttons are only shown for court 46
        SchedaDettaglioModel.scheda?.procedura?.idTribunale?.let {
            // For example, an id of 46 shows and wires both buttons, while 12 hides them.
            when(it.toLong()) {
                46L -> {
                    itemView.findViewById<Button>(R.id.button_info).visibility = VISIBLE
                    itemView.findViewById<Button>(R.id.button_presentation_of_offers).visibility = VISIBLE
                    itemView.findViewById<Button>(R.id.button_info)
                        .setOnClickListener { v -> openInfo(activity, v) }
                    itemView.findViewById<Button>(R.id.button_presentation_of_offers)
                        .setOnClickListener { v -> openPresentationOfOffers(activity, v) }
                }
                else -> {
                    itemView.findViewById<Button>(R.id.button_info).visibility = GONE
                    itemView.findViewById<Button>(R.id.button_presentation_of_offers).visibility = GONE

                }
            }
        } ?:
        run {
            itemView.findViewById<Button>(R.id.button_info).visibility = GONE
            itemView.findViewById<Button>(R.id.button_presentation_of_offers).visibility = GONE
        }
    }

    companion object {
        private fun openPreviousSales(activity: AppCompatActivity, vendite: List<VenditaPrecedente?>, view: View) {
            // The list is copied into an ArrayList for the extra, while lotto is read from the
            // scheda at click time rather than at bind time.
            activity.startActivity(
                Intent(activity, VenditePrecedentiListActivity::class.java)
                    .putExtra(PreferenceKeys.previousSalesListKey(), vendite.toCollection(ArrayList()))
                    .putExtra(PreferenceKeys.choiceModeKey(), GeneralSimpleItemChoiceActivity.MODE.previousSales)
                    .putExtra(PreferenceKeys.lottoKey(), SchedaDettaglioModel.scheda?.lotto)
            )
        }
        /**
         * This shares SimpleTextActivity with openPresentationOfOffers; only the mode extra
         * differs.
         */
        private fun openInfo(activity: AppCompatActivity, view: View) {
            activity.startActivity(
                Intent(activity, SimpleTextActivity::class.java)
                    .putExtra(PreferenceKeys.textModeKey(), SimpleTextActivity.MODE.info)
            )
        }
        private fun openPresentationOfOffers(activity: AppCompatActivity, view: View) {
            activity.startActivity(
                Intent(activity, SimpleTextActivity::class.java)
                    .putExtra(PreferenceKeys.textModeKey(), SimpleTextActivity.MODE.offer_presentation)
            )
        }
    }
}
