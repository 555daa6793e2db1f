/*
 * Fetches the list of NumeroPubblicazione values asynchronously through CommsHelper's client and
 * keeps the last list from a 200 response in the shared items field. The callback gets either the
 * list with a null error, or an empty array with a ResponseError.
 */
package com.elmebex.astegiudiziarie.comms.helper

import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.NumeroPubblicazione
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

object NumeroPubblicazioneHelper {
    /**
     * Shared by all callers. Only a 200 response writes it, so an HTTP error or failure leaves the
     * previous list in place.
     */
    var items : Array<NumeroPubblicazione> = emptyArray()

    fun getNumeroPubblicazione(callback: (Array<NumeroPubblicazione>, ResponseError?) -> Unit) {

        CommsHelper.client.getNumeroPubblicazione()
            .enqueue(object : Callback<Array<NumeroPubblicazione>> {
                override fun onResponse(
                    call: Call<Array<NumeroPubblicazione>>,
                    response: Response<Array<NumeroPubblicazione>>
                ) {
                    // Only exactly 200 counts as success; any other code, including other 2xx
                    // codes, takes the error branch.
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        val numeri = response.body()
                        if (numeri == null) {
                            // A 200 response with no body clears the cache instead of keeping
                            // stale values.
                            this@NumeroPubblicazioneHelper.items = emptyArray()
                            callback(emptyArray(), null)
                        } else {
                            this@NumeroPubblicazioneHelper.items = numeri
                            callback(this@NumeroPubblicazioneHelper.items, null)
                        }
                    } else {
                        callback(
                            emptyArray(),
                            ResponseError(response.code(), response.errorBody().toString())
                        )
                    }
                }

                override fun onFailure(call: Call<Array<NumeroPubblicazione>>, t: Throwable) {
                    // Network or conversion failures use the generic code, and the message falls
                    // back to the throwable's string when it has no message.
                    callback(emptyArray(), ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
                }
            })
    }
}
