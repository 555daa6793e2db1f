/*
 * Loads the user types through Retrofit and reports them to a callback as an array plus an
 * optional ResponseError, with an empty array whenever an error is passed.
 */
package com.elmebex.astegiudiziarie.comms.helper

import android.util.Log
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipologiaUtente
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

object TipologieUtenteHelper {

    val TAG = TipologiaBeneHelper::class.java.simpleName

    /**
     * Returns the enqueued Call so the caller can cancel it; Retrofit routes a cancelled call to
     * onFailure, so the callback still fires, with an empty array and a generic error.
     */
    fun getTipologie(callback: (Array<TipologiaUtente>, error: ResponseError?) -> Unit) : Call<Array<TipologiaUtente>> {
        val call = CommsHelper.client.getTipologieUtente()

        call.enqueue(object : Callback<Array<TipologiaUtente>> {
            override fun onFailure(call: Call<Array<TipologiaUtente>>, t: Throwable) {
                val error = ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString())
                Log.e(TAG, error.toFullErrorString())
                callback(emptyArray(), error)
            }

            override fun onResponse(call: Call<Array<TipologiaUtente>>, response: Response<Array<TipologiaUtente>>) {
                // Only 200 is success; a null body on 200 becomes an empty array with no error,
                // while other codes are logged at debug level only.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    val items = response.body()
                    callback(items ?: emptyArray(), null)
                } else {
                    val error = ResponseError.newInstance(response)
                    Log.d(TAG, error.toFullErrorString())
                    callback(emptyArray(), error)
                }
            }
        })

        return call
    }

}
