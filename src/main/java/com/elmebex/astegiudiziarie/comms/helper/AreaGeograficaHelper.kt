/*
 * Keeps country and province lists from the server in shared singleton state, plus a map of
 * regions to their provinces. getData fetches the countries, then calls getProvince with the same
 * callback, which stores the provinces and regroups them with reorganize. The callback gets null
 * when both calls succeed, or a ResponseError from the first call that fails. The lookup methods
 * only read the stored lists, so they find nothing until a load has finished.
 */
package com.elmebex.astegiudiziarie.comms.helper

import android.util.Log
import app.network.BackgroundExecutor
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.Comune
import com.elmebex.astegiudiziarie.comms.model.Nazione
import com.elmebex.astegiudiziarie.comms.model.Provincia
import com.elmebex.astegiudiziarie.comms.model.Regione
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

object AreaGeograficaHelper
{

    internal val TAG = AreaGeograficaHelper::class.java.simpleName

    // Cleared and refilled in place on each successful country fetch, so a held reference sees the
    // new content.
    val nazioni = ArrayList<Nazione>()
    internal val province = ArrayList<Provincia>()
    // Replaced as a whole by reorganize; empty until the provinces have been loaded once.
    var regioniMap: Map<Regione, List<Provincia>> = mapOf<Regione, List<Provincia>>()

    internal fun getProvince(callback: (error: ResponseError?) -> Unit)
    {
        CommsHelper.client.getProvince().enqueue(object : Callback<ArrayList<Provincia>>
        {
            override fun onFailure(call: Call<ArrayList<Provincia>>, t: Throwable)
            {
                val error = ResponseError(
                    ResponseError.GENERIC_ERROR_CODE,
                    t.message ?: t.toString()
                )
                Log.e(TAG, error.toFullErrorString())
                callback(error)
            }

            override fun onResponse(
                call: Call<ArrayList<Provincia>>,
                response: Response<ArrayList<Provincia>>
            )
            {
                if (response.code() == HttpURLConnection.HTTP_OK)
                {
                    val list = response.body()
                    // A 200 with an empty body leaves the stored provinces and the map as they
                    // were, but still reports success.
                    if (list != null)
                    {
                        province.clear()
                        province.addAll(list)
                        reorganize(list)
                    }
                    callback(null)
                }
                else
                {
                    val error = ResponseError.newInstance(response)
                    Log.d(TAG, error.toFullErrorString())
                    callback(error)
                }

            }
        })
    }

    internal fun reorganize(list: ArrayList<Provincia>)
    {
        // Every province must carry a regione. groupBy keeps regions in the order they first
        // appear in the list, and each region's provinces keep their list order.
        regioniMap = list.groupBy { it.regione!! }
    }

    fun getComuneById(id: Long, callback: (comune: Comune?) -> Unit)
    {
        // The scan runs inside BackgroundExecutor, and the callback is called from that task
        // exactly once.
        BackgroundExecutor.runInBackground {
            var comune: Comune? = null
            for (provincia in province)
            {
                if (provincia.comuni == null)
                {
                    continue
                }
                // Provinces are searched in stored order, so the first matching comune wins.
                comune = provincia.comuni.firstOrNull { it.idComune == id }
                if (comune != null)
                {
                    callback(comune)
                    return@runInBackground
                }
            }
            callback(null)
        }
    }

    fun getData(callback: (error: ResponseError?) -> Unit)
    {

        BackgroundExecutor.runInBackground {
            CommsHelper.client.getNazioni().enqueue(object : Callback<ArrayList<Nazione>>
            {
                override fun onFailure(call: Call<ArrayList<Nazione>>, t: Throwable)
                {
                    val error = ResponseError(
                        ResponseError.GENERIC_ERROR_CODE,
                        t.message ?: t.toString()
                    )
                    Log.e(TAG, error.toFullErrorString())
                    callback(error)
                }

                override fun onResponse(
                    call: Call<ArrayList<Nazione>>,
                    response: Response<ArrayList<Nazione>>
                )
                {
                    if (response.code() == HttpURLConnection.HTTP_OK)
                    {
                        nazioni.clear()
                        nazioni.addAll(response.body()!!)
                        // The same callback goes on to the province fetch, so the caller hears
                        // only once: after the provinces are also loaded, or at the first error.
                        getProvince(callback)
                    }
                    else
                    {
                        val error = ResponseError.newInstance(response)
                        Log.d(TAG, error.toFullErrorString())
                        callback(error)
                    }
                }
            })
        }

    }

    // Maps the letters A-Z of the code to the Unicode regional indicator symbols
    fun getFlagEmojiByCountryCode(code: String): String
    {
        // The code must have at least two characters, and only upper case A to Z map into the
        // indicator range. For example, "IT": 'I' is 0x49, and 0x49 - 0x41 = 8 gives 0x1F1EE; 'T'
        // is 0x54, which gives 0x1F1F9.
        val firstLetter = Character.codePointAt(code, 0) - 0x41 + 0x1F1E6
        val secondLetter = Character.codePointAt(code, 1) - 0x41 + 0x1F1E6
        return String(Character.toChars(firstLetter)) + String(Character.toChars(secondLetter))
    }

    // Linear search that returns the first country with this id, or null when none matches or
    // nothing is loaded.
    fun getNazioneById(id: Long): Nazione?
    {
        for (nazione in nazioni)
        {
            if (nazione.id == id)
            {
                return nazione
            }
        }
        return null
    }

    // Flattens the map into one mixed list: each region followed by its provinces sorted by
    // descrizione. For example, a region with [Roma, Latina] gives [region, Latina, Roma]. Callers
    // must check the type of each element.
    fun getRegioniConProvince(): List<Any>
    {
        val list = ArrayList<Any>()
        for (regione in regioniMap.keys)
        {
            list.add(regione)
            list.addAll(checkNotNull(regioniMap[regione]) { "" }.sortedBy { it.descrizione })
        }
        return list
    }
}
