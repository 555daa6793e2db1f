package com.elmebex.astegiudiziarie

import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipoVendita

/**
 * Single shared handler for TipoVenditaHelper.getTipiVendita results; the error argument is
 * nullable.
 */
internal object TipoVenditaCallback : Function2<Array<TipoVendita>, ResponseError?, Unit> {
    override fun invoke(p1: Array<TipoVendita>, p2: ResponseError?) {
        onTipiVenditaLoaded(p1, p2)
    }

    private fun onTipiVenditaLoaded(tipi: Array<TipoVendita>, error: ResponseError?) {
    }
}
