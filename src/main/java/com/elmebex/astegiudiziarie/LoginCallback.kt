package com.elmebex.astegiudiziarie

import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError

/**
 * Single shared handler for UserHelper.loginFromPreferences, receiving a LOGIN_RESPONSE and a
 * nullable error.
 */
internal object LoginCallback : Function2<UserHelper.LOGIN_RESPONSE, ResponseError?, Unit> {
    override fun invoke(p1: UserHelper.LOGIN_RESPONSE, p2: ResponseError?) {
        onLoginResult(p1, p2)
    }

    private fun onLoginResult(
        loginError: UserHelper.LOGIN_RESPONSE,
        error: ResponseError?
    ) {
    }
}
