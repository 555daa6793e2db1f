/*
 * Fetches the error-report types from the server and hands them to a caller-supplied callback with
 * an optional ResponseError. The request is enqueued through CommsHelper.client, so the callback
 * runs later on Retrofit's callback thread, once per request, and always gets a non-null list.
 */
package com.elmebex.astegiudiziarie.comms.helper

import android.util.Log
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipologiaSegnalazioneErrore
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

class TipologiaSegnalazioneErroreHelper {

	companion object {
		val TAG = TipologiaSegnalazioneErrore::class.java.simpleName

		fun getTipologieSegnalazioneErrori(callback: (List<TipologiaSegnalazioneErrore>,
		                                              error: ResponseError?) -> Unit) {
			CommsHelper.client.getTipologieSengalazioneErrori().enqueue(object :
					Callback<List<TipologiaSegnalazioneErrore>> {
				override fun onFailure(call: Call<List<TipologiaSegnalazioneErrore>>, t: Throwable) {
					// Network or conversion failures get the generic code, with the throwable's
					// message or, when that is null, its toString.
					val error = ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString())
					Log.e(TAG, error.toFullErrorString())
					callback(emptyList(), error)
				}

				override fun onResponse(call: Call<List<TipologiaSegnalazioneErrore>>,
				                        response: Response<List<TipologiaSegnalazioneErrore>>) {
					// Only status 200 counts as success; any other code, including other 2xx
					// codes, takes the error path with an empty list.
					if (response.code() == HttpURLConnection.HTTP_OK) {
						val items = response.body()
						callback(items ?: emptyList(), null)
					} else {
						val error = ResponseError.newInstance(response)
						Log.d(TAG, error.toFullErrorString())
						callback(emptyList(), error)
					}
				}
			})
		}
	}

}
