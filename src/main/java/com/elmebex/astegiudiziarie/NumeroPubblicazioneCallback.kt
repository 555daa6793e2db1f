package com.elmebex.astegiudiziarie

import com.elmebex.astegiudiziarie.comms.model.NumeroPubblicazione
import com.elmebex.astegiudiziarie.comms.model.ResponseError

/**
 * Single shared handler for NumeroPubblicazioneHelper.getNumeroPubblicazione results; the error
 * argument is nullable.
 */
internal object NumeroPubblicazioneCallback : Function2<Array<NumeroPubblicazione>, ResponseError?, Unit> {
    override fun invoke(p1: Array<NumeroPubblicazione>, p2: ResponseError?) {
        onNumeroPubblicazioneLoaded(p1, p2)
    }

    private fun onNumeroPubblicazioneLoaded(numeri: Array<NumeroPubblicazione>, error: ResponseError?) {
    }
}
