/*
 * Stateless function object given to NumeroPubblicazioneHelper at startup; it receives the
 * NumeroPubblicazione array and a nullable ResponseError and passes both to a private handler.
 */
package com.elmebex.astegiudiziarie

import com.elmebex.astegiudiziarie.comms.model.NumeroPubblicazione
import com.elmebex.astegiudiziarie.comms.model.ResponseError

internal object NumeroPubblicazioneCallback : Function2<Array<NumeroPubblicazione>, ResponseError?, Unit> {
    override fun invoke(numeri: Array<NumeroPubblicazione>, error: ResponseError?) {
        onNumeroPubblicazioneLoaded(numeri, error)
    }

    private fun onNumeroPubblicazioneLoaded(numeri: Array<NumeroPubblicazione>, error: ResponseError?) {
    }
}
