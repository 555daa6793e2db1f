/*
 * Fetches delivery typologies asynchronously, caches them in the companion's items and reports the
 * list or a ResponseError through one callback. The list is kept in server order and is not
 * sorted.
 */
package com.elmebex.astegiudiziarie.comms.helper

import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipoConsegna
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

class TipologiaConsegnaHelper {

    companion object {

        var items: Array<TipoConsegna> = arrayOf()

        /**
         * Living in the companion, this can be called as
         * TipologiaConsegnaHelper.getTipologieConsegna without an instance.
         */
        fun getTipologieConsegna(callback: (Array<TipoConsegna>, ResponseError?) -> Unit)
                = CommsHelper.client.getTipologieConsegna().enqueue(object: Callback<Array<TipoConsegna>> {
            override fun onFailure(call: Call<Array<TipoConsegna>>, t: Throwable)
                    = callback(arrayOf(), ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))

            override fun onResponse(call: Call<Array<TipoConsegna>>, response: Response<Array<TipoConsegna>>) {

                when(response.code()) {
                    HttpURLConnection.HTTP_OK -> {

                        // saving tipologie consegna
                        TipologiaConsegnaHelper.items = response.body()!!

                        callback(response.body()!!, null)

                    }

                    else -> callback(arrayOf(), ResponseError(response.code(), response.errorBody().toString()))
                }
            }

        })

    }

}
