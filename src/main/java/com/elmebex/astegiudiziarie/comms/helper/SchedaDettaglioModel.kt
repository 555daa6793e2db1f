/*
 * Fetches a lotto's detail sheet and caches the latest one in the companion's scheda field, which
 * currentScheda also exposes. getScheda uses the client without authentication.
 * getSchedaFromIdAsta first turns an asta id into a lotto id through the regular client, then
 * chains into getScheda with the same callback. A failed detail request clears the cache.
 */
package com.elmebex.astegiudiziarie.comms.helper

import android.util.Log
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.SchedaDettaglio
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

class SchedaDettaglioModel {

    companion object {

        private val TAG = SchedaDettaglioModel::class.java.simpleName

        var scheda: SchedaDettaglio? = null
        /**
         * Without the JvmName, this function and the getter of the scheda property would both
         * compile to getScheda() and clash on the JVM. Kotlin callers still write getScheda().
         */
        @JvmName("currentScheda") fun getScheda() = scheda

        /**
         * On success the cache is written before the callback, so the callback already sees the
         * new value. On an error status the cache is cleared, the callback gets the code and
         * message, and then the error is logged.
         */
        fun getScheda(idLotto: Long, callback: (scheda: SchedaDettaglio?, error: ResponseError?) -> Unit): Unit {
            CommsHelper.getClientNoAuth().getSchedaDettaglio(idLotto).enqueue(object : Callback<SchedaDettaglio> {
                override fun onResponse(call: Call<SchedaDettaglio?>, response: Response<SchedaDettaglio?>) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        val scheda = response.body()
                        if (scheda != null) {
                            SchedaDettaglioModel.scheda = scheda
                            callback(scheda, null)
                        }
                    } else {
                        SchedaDettaglioModel.scheda = null
                        val respError = ResponseError(response.code(), response.message())
                        callback(null, respError)
                        Log.e(TAG, respError.toFullErrorString())
                    }
                }

                override fun onFailure(call: Call<SchedaDettaglio?>, t: Throwable) {
                    SchedaDettaglioModel.scheda = null
                    callback(null, ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
                    t.printStackTrace()
                }

            })
        }

        fun getSchedaFromIdAsta(idAsta: Long, callback: (scheda: SchedaDettaglio?, error: ResponseError?) -> Unit): Unit {
            // Sends a one-element array and loads only the first lotto id returned. On success,
            // the callback fires from that second request; an answer without ids is an error.
            CommsHelper.client.getIdLottoFromIdAsta(longArrayOf(idAsta)).enqueue(object : Callback<LongArray> {
                override fun onResponse(call: Call<LongArray?>, response: Response<LongArray?>) {
                    val idLotto = response.body()?.firstOrNull()
                    // A 200 reply with a missing or empty array also takes the error branch and
                    // keeps the 200 code.
                    if (response.code() == HttpURLConnection.HTTP_OK && idLotto != null) {
                        getScheda(idLotto, callback)
                    } else {
                        callback(null, ResponseError(response.code(), "Can't retrieve data right now..."))
                    }
                }

                override fun onFailure(call: Call<LongArray?>, t: Throwable) {
                    // The cached scheda is left as it was, because this failure happens before any
                    // detail request.
                    callback(null, ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
                }

            })
        }

    }

}
