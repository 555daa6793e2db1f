/*
 * Fetches the sale modes from the server asynchronously, sorts them by Descrizione, caches them in
 * items and passes them to the callback. On a non-200 reply or a network failure, the callback
 * gets an empty array plus an error, and items keeps its earlier value.
 */
package com.elmebex.astegiudiziarie.comms.helper

import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.ModalitaVendita
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

object ModalitaVenditaHelper {

    /**
     * Starts empty and is replaced only when a 200 reply arrives.
     */
    var items: Array<ModalitaVendita> = arrayOf()

    fun getModalitaVendita(callback: (modalitaVendite:Array<ModalitaVendita>, err: ResponseError?) -> Unit) {

        CommsHelper.client.getModalitaVendita().enqueue(object : Callback<Array<ModalitaVendita>?> {
            override fun onResponse(call: Call<Array<ModalitaVendita>?>, response: Response<Array<ModalitaVendita>?>) {
                // The network call was a success and we got a response
                if (response.code() == HttpURLConnection.HTTP_OK ) {
                    val modalitaVendite = response.body()
                    // A 200 reply with no body counts as success with no entries, so the cache is
                    // cleared and no error is passed.
                    if (modalitaVendite == null) {
                        items = emptyArray()
                        callback(emptyArray(), null)
                    } else {
                        if (modalitaVendite.size > 1) {
                            // Sorts in place, so items and the callback get the same sorted array.
                            modalitaVendite.sortWith(Comparator { t, t2 ->
                                compareValues(t.Descrizione, t2.Descrizione)
                            })
                        }
                        items = modalitaVendite
                        callback(items, null)
                    }
                }
                else {
                    callback(emptyArray(), ResponseError(response.code(), "${response.errorBody()}"))
                }
            }
            override fun onFailure(call: Call<Array<ModalitaVendita>?>, t: Throwable) {
                // the network call was a failure
                callback(emptyArray(), ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
            }
        })
    }
}
