/*
 * Builds app-level errors that carry a code and a message through BaseResponseError. newInstance
 * takes the code from the HTTP status and the message from the base class helper.
 * fromResponseMessage takes the code from the caller and the text from a server ResponseMessage.
 */
package com.elmebex.astegiudiziarie.comms.model

import com.elmebex.library.utils.comms.model.BaseResponseError
import retrofit2.Response

open class ResponseError(code: Int, message: String) : BaseResponseError(code, message) {

    companion object {
        private fun getErrorMessage(res: Response<*>): String {
            // The header is read but its value is not used; the message comes from the base class
            res.headers().get("Error-Message")
            return BaseResponseError.getErrorMessage(res)
        }
        val GENERIC_ERROR_CODE = 1000

        fun fromResponseMessage(code: Int, msg: ResponseMessage): ResponseError {
            return ResponseError(code, msg.Message)
        }

        fun newInstance(response: Response<*>): ResponseError {
            return ResponseError(response.code(), getErrorMessage(response))
        }

    }

    override fun toString(): String {
        // The !! throws if the message is null.
        return message!!
    }

    enum class MESSAGES(val message:String){

    }

}
