/*
 * Stateless function object for TribunaleHelper results; it passes the Tribunale array and a
 * nullable ResponseError unchanged to a private handler.
 */
package com.elmebex.astegiudiziarie

import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.Tribunale

internal object TribunaleCallback : Function2<Array<Tribunale>, ResponseError?, Unit> {
    override fun invoke(tribunali: Array<Tribunale>, error: ResponseError?) {
        onTribunaliLoaded(tribunali, error)
    }

    private fun onTribunaliLoaded(tribunali: Array<Tribunale>, error: ResponseError?) {
    }
}
