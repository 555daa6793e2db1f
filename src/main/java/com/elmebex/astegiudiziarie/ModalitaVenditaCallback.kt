/*
 * Stateless function object that receives the loaded ModalitaVendita array with a nullable
 * ResponseError and passes both unchanged to a private handler.
 */
package com.elmebex.astegiudiziarie

import com.elmebex.astegiudiziarie.comms.model.ModalitaVendita
import com.elmebex.astegiudiziarie.comms.model.ResponseError

internal object ModalitaVenditaCallback : Function2<Array<ModalitaVendita>, ResponseError?, Unit> {
    override fun invoke(modalita: Array<ModalitaVendita>, error: ResponseError?) {
        onModalitaVenditaLoaded(modalita, error)
    }

    private fun onModalitaVenditaLoaded(modalita: Array<ModalitaVendita>, error: ResponseError?) {
    }
}
