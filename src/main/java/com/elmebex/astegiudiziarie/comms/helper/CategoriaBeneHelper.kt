/*
 * Asynchronously fetches the CategoriaBene array for idCatBene from CommsHelper.client and passes
 * it to the callback, with a null error only on HTTP 200. Every other outcome gives an empty array
 * plus a ResponseError: the status code for HTTP errors, or GENERIC_ERROR_CODE with the
 * throwable's message for transport failures.
 */
package com.elmebex.astegiudiziarie.comms.helper

import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.CategoriaBene
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

class CategoriaBeneHelper {
    companion object {
        fun getCategoriaBene(idCatBene: Long,callback: (Array<CategoriaBene>, error: ResponseError?) -> Unit) {
            val call = CommsHelper.client.getCategorieBene(idCatBene)
            call.enqueue(object : Callback<Array<CategoriaBene>> {
                override fun onFailure(call: Call<Array<CategoriaBene>>, t: Throwable) {
                    // The stack trace is not printed here, so the throwable survives only as text
                    // in the error.
                    callback.invoke(emptyArray(), ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
                }

                override fun onResponse(call: Call<Array<CategoriaBene>>, response: Response<Array<CategoriaBene>>) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        callback.invoke(response.body()!!, null)
                    } else {
                        callback.invoke(emptyArray(), ResponseError(response.code(), "${response.errorBody()}"))
                    }
                }
            })
        }
    }
}
