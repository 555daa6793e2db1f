/*
 * Stateless function object for TipologiaProceduraHelper results; it passes the TipoAsta array and
 * a nullable ResponseError to a private handler.
 */
package com.elmebex.astegiudiziarie

import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipoAsta

internal object TipologiaProceduraCallback : Function2<Array<TipoAsta>, ResponseError?, Unit> {
    override fun invoke(tipi: Array<TipoAsta>, error: ResponseError?) {
        onTipologieLoaded(tipi, error)
    }

    private fun onTipologieLoaded(tipi: Array<TipoAsta>, error: ResponseError?) {
    }
}
