/*
 * Fetches auction types asynchronously, sorts them by descrizione, caches them in items and
 * reports every outcome through one (list, error) callback. Transport failures carry
 * GENERIC_ERROR_CODE and the throwable's message, or its toString when the message is null. Other
 * non-200 codes carry the HTTP code.
 */
package com.elmebex.astegiudiziarie.comms.helper

import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipoAsta
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

object TipologiaProceduraHelper {

    var items: Array<TipoAsta> = arrayOf()

    fun getTipologie(callback: (Array<TipoAsta>, ResponseError?) -> Unit)
            = CommsHelper.client.getTipiAsta().enqueue(object: Callback<Array<TipoAsta>> {
        override fun onFailure(call: Call<Array<TipoAsta>>, t: Throwable)
                = callback(arrayOf(), ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))

        override fun onResponse(call: Call<Array<TipoAsta>>, response: Response<Array<TipoAsta>>) {

            when(response.code()) {
                HttpURLConnection.HTTP_OK -> {
                    val tipiAsta = response.body()

                    tipiAsta?.let {

                        // sorting it
                        if (tipiAsta.size > 1)
                            // Sorts in place, so the cached array and the callback's array are the
                            // same sorted instance.
                            it.sortBy { i -> i.descrizione }

                        // saving tipi asta
                        items = it

                        callback(items, null)


                    } ?: run {
                            // A 200 with no body clears the cache and reports success with an
                            // empty list, the same outcome as an empty result.
                            TipologiaProceduraHelper.items = arrayOf()
                            callback(arrayOf(), null)
                    }
                }

                else -> callback(arrayOf(), ResponseError(response.code(), response.errorBody().toString()))
            }
        }

    })

}
