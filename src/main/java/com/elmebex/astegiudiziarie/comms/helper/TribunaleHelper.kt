/*
 * Loads the courts from the server and turns them into a display list with optional header rows.
 * getTribunali stores each successful response in the shared items field and then passes that same
 * array to the callback. So items holds the last list loaded, or an empty array until one arrives,
 * and failures leave it unchanged. sortCourtsAndAuthorities does not touch the network or items
 * and works on whatever array it is given.
 */
package com.elmebex.astegiudiziarie.comms.helper

import com.elmebex.astegiudiziarie.R
import constants.PreferenceKeys
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.Tribunale
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

object TribunaleHelper {

	var items = arrayOf<Tribunale>()

	fun getTribunali(callback: (Array<Tribunale>, error: ResponseError?) -> Unit) {
		val call = CommsHelper.client.getTribunali()

		call.enqueue(object : Callback<Array<Tribunale>> {
			override fun onFailure(call: Call<Array<Tribunale>>, t: Throwable) {
				callback(emptyArray(), ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
			}

			override fun onResponse(call: Call<Array<Tribunale>>, response: Response<Array<Tribunale>>) {
				if (response.code() == HttpURLConnection.HTTP_OK) {
					items = response.body()!!
					callback(items, null)
				} else {
					// Non-200 codes are passed through as the error code, unlike the generic code
					// used for network failures.
					callback(emptyArray(), ResponseError(response.code(), "${response.errorBody()}"))
				}
			}
		})
	}

	// Courts (tipoUfficio 1) first, then authorities (tipoUfficio 2), each group optionally preceded by a header item
	fun sortCourtsAndAuthorities(items: Array<Tribunale>,
	                             insertSeparator: Boolean): ArrayList<Tribunale> {
		// Items whose tipoUfficio is neither 1 nor 2 are dropped, and filter keeps the input order
		// within each group. For example, [A(2), B(1), C(3)] with separators gives [courts header,
		// B, authorities header, A].
		val courts = items.filter { it.tipoUfficio == 1 }
		val authorities = items.filter { it.tipoUfficio == 2 }
		val sortedItems = arrayListOf<Tribunale>()

		if (insertSeparator) {
			// Header rows are bare Tribunale objects marked HEADER, labelled with a localized
			// string read through the application context.
			val separatorCourts = Tribunale()
			separatorCourts.type = PreferenceKeys.ItemKind.HEADER
			separatorCourts.descrizione =
					OIApplication.context().getString(R.string.courts)
			sortedItems.add(separatorCourts)
		}

		sortedItems.addAll(courts)

		if (insertSeparator) {
			val separatorAuthorities = Tribunale()
			separatorAuthorities.type = PreferenceKeys.ItemKind.HEADER
			separatorAuthorities.descrizione =
					OIApplication.context().getString(R.string.authorities)
			sortedItems.add(separatorAuthorities)
		}

		sortedItems.addAll(authorities)

		return sortedItems
	}

}
