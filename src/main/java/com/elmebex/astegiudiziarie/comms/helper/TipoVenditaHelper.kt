/*
 * Fetches the sale-type list asynchronously through the shared client, caches it in items and
 * reports every outcome through a single (list, error) callback. A 200 response is sorted by
 * Descrizione before caching. Transport failures and non-200 codes report an empty array with a
 * ResponseError and leave items unchanged.
 */
package com.elmebex.astegiudiziarie.comms.helper

import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipoVendita
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

object TipoVenditaHelper {

    /**
     * Holds the last list fetched with a 200; a 200 with no body resets it to empty.
     */
    var items: Array<TipoVendita> = arrayOf()

    fun getTipiVendita(callback: (Array<TipoVendita>, ResponseError?) -> Unit)
            = CommsHelper.client.getTipiVendita().enqueue(object: Callback<Array<TipoVendita>> {
        override fun onFailure(call: Call<Array<TipoVendita>>, t: Throwable)
                = callback(arrayOf(), ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))

        override fun onResponse(call: Call<Array<TipoVendita>>, response: Response<Array<TipoVendita>>) {

            when(response.code()) {
                HttpURLConnection.HTTP_OK -> {
                    val tipiVendita = response.body()

                    tipiVendita?.let {

                        // sorting it
                        if (tipiVendita.size > 1)
                            // Sorts the response array in place, so items and the callback receive
                            // the same sorted instance.
                            it.sortBy { i -> i.Descrizione }

                        // saving tipi vendita
                        items = it

                        callback(items, null)


                    } ?: run {
                        TipoVenditaHelper.items = arrayOf()
                        callback(arrayOf(), null)
                    }
                }

                else -> callback(arrayOf(), ResponseError(response.code(), response.errorBody().toString()))
            }
        }

    })

}
