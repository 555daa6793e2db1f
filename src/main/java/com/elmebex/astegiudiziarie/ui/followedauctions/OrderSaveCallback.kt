/*
 * Finishes saving the favourites sort order. On success it stores the new order id in the cached
 * user info and shows the order's message on the sort button; on failure it shows a fixed error
 * snackbar.
 */
package com.elmebex.astegiudiziarie.ui.followedauctions

import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.snackbar.Snackbar
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.Order
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import java.io.Serializable

class OrderSaveCallback(
    private val selectedOrder: Serializable,
    private val fragment: AstePreferiteFragment,
) : (ResponseError?) -> Unit {
    override fun invoke(error: ResponseError?) {
        if (error == null) {
            // The cast holds because the fragment passes in the extra it has already cast to
            // Order.
            val order = selectedOrder as Order
            UserHelper.getUser()?.userInfo?.idOrdinamentoPreferiti = order.id
            fragment.requireView().findViewById<AppCompatButton>(R.id.button_ordinamento).text = order.message
        } else {
            Snackbar.make(fragment.requireView(), "Errore durante l'invio dei dati", Snackbar.LENGTH_LONG).show()
        }
    }
}
