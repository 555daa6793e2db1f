/*
 * Receives a login response and a nullable ResponseError as a two-argument function object, and
 * passes both unchanged to a private result handler; it keeps no state.
 */
package com.elmebex.astegiudiziarie

import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError

internal object LoginCallback : Function2<UserHelper.LOGIN_RESPONSE, ResponseError?, Unit> {
    override fun invoke(response: UserHelper.LOGIN_RESPONSE, error: ResponseError?) {
        onLoginResult(response, error)
    }

    private fun onLoginResult(
        response: UserHelper.LOGIN_RESPONSE,
        error: ResponseError?
    ) {
    }
}
