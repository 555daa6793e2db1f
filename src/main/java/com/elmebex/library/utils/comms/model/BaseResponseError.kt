package com.elmebex.library.utils.comms.model

import retrofit2.Response

/** An error of a server call: the HTTP status (or a local code) and its message. */
open class BaseResponseError(val code: Int, val message: String?) {

    fun toFullErrorString(): String = "$message ($code)"

    companion object {
        /** The error body's text, or the status line's message when the body is empty. */
        fun getErrorMessage(res: Response<*>): String =
            runCatching { res.errorBody()?.string() }.getOrNull()?.takeIf { it.isNotBlank() } ?: res.message()
    }
}
