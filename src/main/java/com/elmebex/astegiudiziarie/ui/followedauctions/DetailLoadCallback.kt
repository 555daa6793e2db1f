/*
 * Finishes a detail load started by AstaClickHandler: it copies the tapped favourite's mini
 * preview onto the detail held by SchedaDettaglioModel, then opens the detail screen on success or
 * shows the error in a snackbar.
 */
package com.elmebex.astegiudiziarie.ui.followedauctions

import androidx.navigation.fragment.findNavController
import com.google.android.material.snackbar.Snackbar
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.model.AstaPreferita
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.SchedaDettaglio

class DetailLoadCallback(
    private val preferita: AstaPreferita,
    private val fragment: AstePreferiteFragment,
) : (SchedaDettaglio?, ResponseError?) -> Unit {
    override fun invoke(detail: SchedaDettaglio?, error: ResponseError?) {
        // Runs before the error check, so the preview is set on whatever detail the model holds,
        // even after a failure.
        SchedaDettaglioModel.getScheda()?.miniPreview = preferita.miniPreview
        if (error == null) {
            fragment.findNavController().navigate(R.id.action_nav_followed_auctions_to_detailFragment)
        } else {
            Snackbar.make(fragment.requireView(), error.toFullErrorString(), Snackbar.LENGTH_LONG).show()
        }
    }
}
