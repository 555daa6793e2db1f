package com.elmebex.astegiudiziarie

import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipoAsta

/**
 * Single shared handler for TipologiaProceduraHelper.getTipologie results; the error argument is
 * nullable.
 */
internal object TipologiaProceduraCallback : Function2<Array<TipoAsta>, ResponseError?, Unit> {
    override fun invoke(p1: Array<TipoAsta>, p2: ResponseError?) {
        onTipologieLoaded(p1, p2)
    }

    private fun onTipologieLoaded(tipi: Array<TipoAsta>, error: ResponseError?) {
    }
}
