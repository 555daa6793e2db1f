/*
 * Asks for confirmation in a dialog that cannot be cancelled, then deletes a favourite auction on
 * the server. On failure it shows the error and redraws that item. On success it replaces the
 * cached user's list with a copy that lacks the auction and tells the adapter which position left.
 * Either way, the fragment's header count is refreshed.
 */
package com.elmebex.astegiudiziarie.ui.followedauctions

import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.AstaPreferitaHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.AstaPreferita

class RemoveAstaHandler(
    private val fragment: AstePreferiteFragment,
) : (AstaPreferita) -> Unit {
    override fun invoke(asta: AstaPreferita) {
        androidx.appcompat.app.AlertDialog.Builder(fragment.requireActivity())
            .setMessage(fragment.getString(R.string.rimuovere_questa_asta_dai_preferiti))
            .setPositiveButton(R.string.remove) { dialog, _ ->
                dialog.dismiss()
                AstaPreferitaHelper.deleteAstaPreferita(asta.idAstaPreferita!!) { _, error ->
                    if (error != null) {
                        android.widget.Toast.makeText(
                            fragment.requireActivity(),
                            error.toFullErrorString(),
                            android.widget.Toast.LENGTH_LONG
                        ).show()
                        fragment.adapter.notifyItemChanged(UserHelper.getUser()!!.astePreferite!!.indexOf(asta))
                    } else {
                        // The index is read before removal, because notifyItemRemoved needs the
                        // position the item had.
                        val index = UserHelper.getUser()!!.astePreferite!!.indexOf(asta)
                        // A new list is assigned to the user rather than the existing one being
                        // changed in place.
                        val remaining = UserHelper.getUser()!!.astePreferite!!.toMutableList()
                        remaining.remove(asta)
                        UserHelper.getUser()!!.astePreferite = remaining
                        fragment.adapter.notifyItemRemoved(index)
                    }
                    fragment.updateHeader()
                }
            }
            .setNegativeButton(R.string.cancel, null)
            .setCancelable(false)
            .show()
    }
}
