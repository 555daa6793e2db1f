/*
 * Handles a tap on a followed auction. When its mini preview URL starts with "http" (in any case),
 * it opens that URL in an outside viewer as a new task; otherwise it loads the auction's detail by
 * id and hands the result to DetailLoadCallback.
 */
package com.elmebex.astegiudiziarie.ui.followedauctions

import android.content.Intent
import android.net.Uri
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.model.AstaPreferita

class AstaClickHandler(
    private val fragment: AstePreferiteFragment,
) : (AstaPreferita) -> Unit {
    override fun invoke(asta: AstaPreferita) {
        val url = asta.miniPreview?.urlSchedaDettagliata
        if (url?.startsWith("http", ignoreCase = true) == true) {
            fragment.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    .setData(Uri.parse(asta.miniPreview!!.urlSchedaDettagliata))
            )
        } else {
            SchedaDettaglioModel.getSchedaFromIdAsta(
                asta.idAsta!!,
                DetailLoadCallback(asta, fragment)
            )
        }
    }
}
