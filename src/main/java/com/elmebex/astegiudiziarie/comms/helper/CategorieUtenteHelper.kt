/*
 * Requests the CategoriaUtente array from CommsHelper.client, passes it to the callback and
 * returns the enqueued Call, which the caller can keep in order to cancel the request. HTTP errors
 * are logged at debug level and transport failures at error level.
 */
package com.elmebex.astegiudiziarie.comms.helper

import android.util.Log
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.CategoriaUtente
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

object CategorieUtenteHelper {
    val TAG = CategorieUtenteHelper::class.java.simpleName

    fun getTipologie(callback: (Array<CategoriaUtente>, error: ResponseError?) -> Unit): Call<Array<CategoriaUtente>> {
        val call = CommsHelper.client.getCategorieUtente()
        call.enqueue(object: Callback<Array<CategoriaUtente>> {
            override fun onResponse(call: Call<Array<CategoriaUtente>>, response: Response<Array<CategoriaUtente>>) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    // A 200 with no body becomes an empty array with a null error, which the
                    // caller cannot tell apart from a real empty list.
                    callback.invoke(response.body() ?: emptyArray(), null)
                } else {
                    val error = ResponseError.newInstance(response)
                    Log.d(TAG, error.toFullErrorString())
                    callback.invoke(emptyArray(), error)
                }
            }

            // Cancelling the returned Call also ends up here, so the callback still runs, with an
            // empty array and an error.
            override fun onFailure(call: Call<Array<CategoriaUtente>>, t: Throwable) {
                val error = ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString())
                Log.e(TAG, error.toFullErrorString())
                callback.invoke(emptyArray(), error)
            }
        })
        return call
    }
}
