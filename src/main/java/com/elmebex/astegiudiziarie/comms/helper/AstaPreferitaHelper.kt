/*
 * Wraps four asynchronous requests on CommsHelper.client, which read, delete, create and change
 * AstaPreferita records, and turns their Retrofit callbacks into plain Kotlin callbacks. Each
 * function builds a Call, enqueues it and returns at once, and the result arrives later through
 * the callback. The callback is reached either from onFailure, for transport errors, or from
 * onResponse. Only HTTP 200 counts as success, and any other status, including other 2xx codes, is
 * reported as a ResponseError with that status. Transport failures use
 * ResponseError.GENERIC_ERROR_CODE with the throwable's message, or its toString when the message
 * is null.
 */
package com.elmebex.astegiudiziarie.comms.helper

import com.google.gson.Gson
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.AstaPreferita
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.ResponseMessage
import com.elmebex.astegiudiziarie.comms.model.SchedaDettaglio
import com.elmebex.astegiudiziarie.comms.model.User
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

class AstaPreferitaHelper {
    companion object {
        /**
         * user.idUser must be set, because the !! throws before any request is made. On success
         * the callback gets the server's list and a null error. On any failure it gets an empty
         * list, so callers must check the error, not the list, to tell an empty result from a
         * failed one.
         */
        fun getAstePreferite(user: User, callback: (List<AstaPreferita>, error: ResponseError?) -> Unit) {
            val call = CommsHelper.client.getAstePreferite(user.idUser!!)
            call.enqueue(object: Callback<List<AstaPreferita>> {
                override fun onFailure(call: Call<List<AstaPreferita>>, t: Throwable) {
                    t.printStackTrace()
                    callback.invoke(emptyList(), ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
                }

                override fun onResponse(call: Call<List<AstaPreferita>>, response: Response<List<AstaPreferita>>) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        val astePreferite = response.body()!!
                        callback.invoke(astePreferite, null)
                    } else {
                        val code = response.code()
                        // The message is the HTTP reason phrase, for example "Not Found" for a
                        // 404, not the content of the error body.
                        val error = ResponseError(code, response.message())
                        callback.invoke(emptyList(), error)
                    }
                }

            })
        }

        /**
         * id is passed unchanged to the client's deleteAstaPreferita. The callback's Boolean is
         * true only for HTTP 200, and only then is the error null.
         */
        fun deleteAstaPreferita(id: Long, callback: (Boolean, ResponseError?) -> Unit) {
            val call = CommsHelper.client.deleteAstaPreferita(id)
            call.enqueue(object: Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    t.printStackTrace()
                    callback.invoke(false, ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        callback.invoke(true, null)
                    } else {
                        val errorBody = response.errorBody()
                        val error = ResponseError(response.code(),"$errorBody")
                        callback.invoke(false, error)
                    }
                }

            })
        }

        /**
         * The record is built from scheda.lotto.idAsta and UserHelper.user's idUser, so lotto and
         * UserHelper.user must both be non-null or the !! throws before the request. A null nota
         * is sent as "". On success the callback receives the record from the response body, not
         * the one built here, and on failure it receives null.
         */
        fun saveAstaPreferita(scheda: SchedaDettaglio, nota: String?, callback: (AstaPreferita?, error: ResponseError?) -> Unit) {
            val asta = AstaPreferita(
                    idAsta = scheda.lotto!!.idAsta,
                    idUser = UserHelper.user!!.idUser,
                    nota = nota ?: ""
            )
            val call = CommsHelper.client.setAstaPreferita(asta)
            call.enqueue(object: Callback<AstaPreferita> {
                override fun onFailure(call: Call<AstaPreferita>, t: Throwable) {
                    t.printStackTrace()
                    callback.invoke(null, ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
                }

                override fun onResponse(call: Call<AstaPreferita>, response: Response<AstaPreferita>) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        callback.invoke(response.body()!!, null)
                    } else {
                        val error = ResponseError(response.code(),"${response.errorBody()}")
                        callback.invoke(null, error)
                    }
                }

            })
        }

        /**
         * The callback gets null on HTTP 200 and a ResponseError otherwise. Because only a copy is
         * sent, the caller's asta keeps its nota and miniPreview.
         */
        fun updateAstaPreferita(asta: AstaPreferita, callback: (error: ResponseError?) -> Unit) {
            // Sends a copy with the note defaulted to "" and without the miniPreview
            val call = CommsHelper.client.updateAstaPreferita(asta.copy(nota = asta.nota ?: "", miniPreview = null))
            call.enqueue(object: Callback<ResponseBody> {
                override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                    t.printStackTrace()
                    callback.invoke(ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
                }

                override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        callback.invoke(null)
                    } else {
                        // string() consumes the error body, so it is read once here and kept in
                        // json for the parse below.
                        val json = response.errorBody()?.string()
                        // The error body is parsed as a ResponseMessage. When there is no body,
                        // or it is not such a message (e.g. a gateway's HTML page), the fallback
                        // message carries only the status code, e.g. "Errore generico 404".
                        val responseMessage = json?.let { runCatching { Gson().fromJson(it, ResponseMessage::class.java) }.getOrNull() }
                        if (responseMessage?.Message != null) {
                            val error = ResponseError.fromResponseMessage(response.code(), responseMessage)
                            callback.invoke(error)
                        } else {
                            callback.invoke(ResponseError(response.code(), "Errore generico ${response.code()}"))
                        }
                    }
                }

            })
        }
    }
}
