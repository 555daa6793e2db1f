package com.elmebex.library.utils.comms.model

import org.json.JSONObject
import retrofit2.Response

/** An error of a server call: the HTTP status (or a local code) and its message. */
open class BaseResponseError(val code: Int, val message: String?) {

    fun toFullErrorString(): String = "$message ($code)"

    companion object {
        /**
         * The server's message: the "Message" of a JSON error body, else the body's text, else the
         * status line's message when the body is empty.
         */
        fun getErrorMessage(res: Response<*>): String {
            val text = runCatching { res.errorBody()?.string() }.getOrNull()?.takeIf { it.isNotBlank() } ?: return res.message()
            return runCatching { JSONObject(text).getString("Message") }.getOrDefault(text)
        }
    }
}
