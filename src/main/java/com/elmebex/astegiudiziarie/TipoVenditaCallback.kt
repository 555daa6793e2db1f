/*
 * Stateless function object that takes the TipoVendita array and a nullable ResponseError from a
 * lookup request and passes them to a private handler.
 */
package com.elmebex.astegiudiziarie

import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipoVendita

internal object TipoVenditaCallback : Function2<Array<TipoVendita>, ResponseError?, Unit> {
    override fun invoke(tipi: Array<TipoVendita>, error: ResponseError?) {
        onTipiVenditaLoaded(tipi, error)
    }

    private fun onTipiVenditaLoaded(tipi: Array<TipoVendita>, error: ResponseError?) {
    }
}
