package com.elmebex.astegiudiziarie

import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.Tribunale

/**
 * Single shared handler for TribunaleHelper.getTribunali results; the error argument is nullable.
 */
internal object TribunaleCallback : Function2<Array<Tribunale>, ResponseError?, Unit> {
    override fun invoke(p1: Array<Tribunale>, p2: ResponseError?) {
        onTribunaliLoaded(p1, p2)
    }

    private fun onTribunaliLoaded(tribunali: Array<Tribunale>, error: ResponseError?) {
    }
}
