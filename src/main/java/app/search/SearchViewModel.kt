/*
 * Holds one shared set of search parameters and uses it for server searches, result counts, lot
 * previews and a search history that is saved to disk. search and count each take a parameter
 * object and fill in default tipologie ids for its genere when none are chosen. They then
 * normalise it, send it through CommsHelper.client with Retrofit's asynchronous enqueue, and
 * answer through a callback. The current variants send a copy of searchParameters, so those
 * changes stay off the shared object. Results go into the searchResults LiveData, and the history
 * lives in searchHistory, which is stored as Gson JSON in default SharedPreferences.
 */
package app.search

import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.preference.PreferenceManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.helper.PriceHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
import com.elmebex.astegiudiziarie.comms.model.MiniPreview
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import constants.PreferenceKeys
import kotlin.reflect.full.memberProperties
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

/** The shared search state: its parameters, results and history. SearchSingletons is its one instance. */
open class SearchRepository : ViewModel() {

    val TAG: String = SearchSingletons::class.java.simpleName

    /**
     * Holds the most recent search request and is replaced by each call to search.
     */
    private var searchCall: Call<Array<MapSearchResult>>? = null
    /**
     * Holds the most recent count request, which count cancels before starting another when
     * cancelPrevious is true.
     */
    private var countCall: Call<Int>? = null

    /**
     * searchCurrent, countCurrent, hasValidParameters and saveSearch all read this object;
     * resetSearchParameters replaces it with a new instance rather than clearing its fields.
     */
    var searchParameters = SearchParameters()

    val searchResults = MutableLiveData<Array<MapSearchResult>>()

    /**
     * Starts as an empty list, so saveSearch can add to it even before loadSearchHistory has run.
     */
    val searchHistory = MutableLiveData<ArrayList<SearchParameters>>(arrayListOf())

    fun resetSearchParameters() {
        searchParameters = SearchParameters()
    }

    /**
     * Acts only when no tipologia is chosen: it clears idCategorie and selects every tipologia id
     * of the genere, falling back to immobili for any other or null genere. It changes the object
     * passed in.
     */
    private fun fillTipologieIds(parameters: SearchParameters) {
        if (parameters.idTipologie.isEmpty()) {
            parameters.idCategorie = longArrayOf()
            parameters.idTipologie = when (parameters.genere) {
                TipologiaBene.GENDER.IMMOBILI.name -> TipologiaBeneHelper.immobili
                TipologiaBene.GENDER.MOBILI.name -> TipologiaBeneHelper.mobili
                TipologiaBene.GENDER.IMMATERIALI.name -> TipologiaBeneHelper.immateriali
                TipologiaBene.GENDER.AZIENDE.name -> TipologiaBeneHelper.aziende
                else -> TipologiaBeneHelper.immobili
            }.map { it.idTipologiaBene!! }.toLongArray()
        }
    }

    /**
     * The callback gets null on success or a ResponseError otherwise. The parameter object is
     * changed before it is sent, so callers who want the shared state left alone pass a copy, as
     * searchCurrent does.
     */
    fun search(sp: SearchParameters, callback: (error: ResponseError?) -> Unit) {
        fillTipologieIds(sp)
        sp.checkPrezzi()
        sp.checkCoordinate()

        searchCall = CommsHelper.client.search(sp)
        searchCall?.enqueue(object : Callback<Array<MapSearchResult>> {
            override fun onResponse(
                call: Call<Array<MapSearchResult>>,
                response: Response<Array<MapSearchResult>>
            ) {
                // Only status 200 counts as success; any other status empties searchResults and
                // reports that code.
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    searchResults.value = response.body()
                    callback(null)
                } else {
                    searchResults.value = arrayOf()
                    callback(ResponseError(response.code(), response.errorBody().toString()))
                }
            }

            // On a transport failure searchResults keeps its previous value, and only the callback
            // learns of the failure.
            override fun onFailure(call: Call<Array<MapSearchResult>>, t: Throwable) {
                // A cancelled call is not reported as an error
                if (t.message?.lowercase() != "canceled") callback(ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
            }
        })
    }

    fun searchCurrent(callback: (error: ResponseError?) -> Unit) {
        search(searchParameters.copy(), callback)
    }

    /**
     * Returns the enqueued call so the caller can cancel it. With cancelPrevious true, the
     * default, any earlier count still running is cancelled first. That earlier call then reaches
     * its callback through onFailure with count 0 and an error.
     */
    fun count(
        searchParams: SearchParameters,
        cancelPrevious: Boolean? = true,
        callback: (count: Int, error: ResponseError?) -> Unit
    ): Call<Int>? {
        fillTipologieIds(searchParams)
        searchParams.checkPrezzi()

        if (cancelPrevious == true) countCall?.cancel()
        countCall = CommsHelper.client.count(searchParams)
        countCall?.enqueue(object : Callback<Int> {
            override fun onResponse(call: Call<Int>, response: Response<Int>) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    // Writes the count onto the shared searchParameters rather than onto
                    // searchParams, so a count made for a copy still updates the current state.
                    searchParameters.resultsCount = response.body()
                    callback(response.body()!!, null)
                } else {
                    callback(0, ResponseError(ResponseError.GENERIC_ERROR_CODE, response.errorBody().toString()))
                }
            }

            override fun onFailure(call: Call<Int>, t: Throwable) {
                callback(0, ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
            }
        })

        return countCall
    }

    /**
     * Leaves cancelPrevious at its default of true, so each new count of the current parameters
     * cancels the previous one.
     */
    fun countCurrent(callback: (count: Int, error: ResponseError?) -> Unit): Call<Int>? {
        return count(searchParameters.copy(), callback = callback)
    }

    // Valid when some tipologie are selected, or when any field outside the listed ones has a non-default value
    fun hasValidParameters(): Boolean {
        // With no tipologie chosen, every property is scanned by reflection, and the first one
        // that counts as set makes the search valid.
        if (searchParameters.idTipologie.isEmpty()) {
            val gender = TipologiaBene.GENDER.getByName(searchParameters.genere)
            // A price bound counts as set only when it differs from the slider's first or last
            // value for the gender. For example, if the first value is 0 and prezzoDa is 0f,
            // prezzoDa does not count.
            val defaultPriceRange = PriceHelper.getSliderValues(gender)
            val ignoredFields = arrayOf("mapPosition", "indirizzoPerDisplay", "idTipologie", "genere", "orderBy")
            val hasParam = SearchParameters::class.memberProperties
                .firstOrNull {
                    val contains = it.name in ignoredFields
                    // Collections count only when they are non-empty; every other property counts
                    // when it is non-null.
                    val hasValue = when (it.name) {
                        SearchParameters::idCategorie.name -> searchParameters.idCategorie.isNotEmpty()
                        SearchParameters::categorie.name -> searchParameters.categorie?.isNotEmpty() == true
                        SearchParameters::prezzoDa.name -> searchParameters.prezzoDa != defaultPriceRange.first().toFloat()
                        SearchParameters::prezzoA.name -> searchParameters.prezzoA != defaultPriceRange.last().toFloat()
                        else -> it.get(searchParameters) != null
                    }
                    Log.d(
                        TAG,
                        "${it.name} - contained: $contains - has value: $hasValue [${it.get(searchParameters)}]"
                    )
                    !contains && hasValue
                }
            // If no property qualifies, the method returns false; otherwise the match is logged
            // and the method goes on to return true.
            hasParam?.let {
                Log.d(TAG, "Parametri ricerca OK. Campo validato: ${it.name} = ${it.get(searchParameters)}")
            } ?: return false
        } else {
            Log.d(TAG, "Ricerca Ok. Tipologie validate: ${searchParameters.idTipologie.joinToString(",")}")
        }

        return true
    }

    /**
     * Results and errors both arrive through MiniPreviewCallback.
     */
    fun fetchMiniPreviews(
        idLotti: LongArray,
        callback: (data: Array<MiniPreview>, error: ResponseError?) -> Unit
    ) {
        val call = CommsHelper.client.getMiniPreview(idLotti)
        call.enqueue(MiniPreviewCallback(callback))
    }

    /**
     * Works in two steps: it first maps auction ids to lot ids, then passes them to
     * fetchMiniPreviews. The caller's callback therefore fires once, from whichever step ends the
     * chain.
     */
    fun fetchMiniPreviewsForAste(
        idAste: LongArray,
        callback: (data: Array<MiniPreview>, error: ResponseError?) -> Unit
    ) {
        val call = CommsHelper.client.getIdLottoFromIdAsta(idAste)
        call.enqueue(object : Callback<LongArray> {
            override fun onResponse(call: Call<LongArray>, response: Response<LongArray>) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    fetchMiniPreviews(response.body()!!, callback)
                } else {
                    callback(
                        arrayOf(),
                        ResponseError(response.code(), "Can't retrieve data right now...")
                    )
                }
            }

            override fun onFailure(call: Call<LongArray>, t: Throwable) {
                callback(arrayOf(), ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
            }
        })
    }

    /**
     * A missing or empty stored string gives an empty list. In both cases the result also becomes
     * searchHistory's value, which is set directly, so this must run on the main thread.
     */
    fun loadSearchHistory(): ArrayList<SearchParameters> {
        val storeHistory = PreferenceManager.getDefaultSharedPreferences(OIApplication.context())
            .getString(PreferenceKeys.searchHistoryKey(), null)
        return (if (!TextUtils.isEmpty(storeHistory)) {
            // The TypeToken keeps the element type, so Gson builds SearchParameters entries rather
            // than generic maps.
            Gson().fromJson<Any>(
                storeHistory, object : TypeToken<ArrayList<SearchParameters>>() {}.type
            ) as ArrayList<SearchParameters>
        } else arrayListOf<SearchParameters>())
            .also { searchHistory.value = it }
    }

    /**
     * Puts the current parameters at the front of searchHistory and writes the whole list back as
     * JSON. The callback always receives true, because apply() writes asynchronously without
     * waiting for the disk.
     */
    fun saveSearch(callback: (Boolean) -> Unit) {
        PreferenceManager.getDefaultSharedPreferences(OIApplication.context()).edit().apply {
            // Copied so that later edits to searchParameters do not change the saved entry; prices
            // are normalised as they are in search.
            val newParameters = searchParameters.copy().also { it.checkPrezzi() }
            val existingParameters = searchHistory.value?.filter {
                // An entry whose hashCode equals that of the stored copy is moved to the front
                // instead of added again.
                it.hashCode() == newParameters.hashCode()
            }

            // The history keeps at most 10 searches, newest first
            if (!existingParameters.isNullOrEmpty()) {
                searchHistory.value?.remove(existingParameters.first())
                searchHistory.value?.add(0, newParameters)
            } else if (searchHistory.value.isNullOrEmpty()) {
                // On an empty list, adding at the end gives the same result as inserting at the
                // front.
                searchHistory.value?.add(newParameters)
            } else if (searchHistory.value?.size == 10) {
                searchHistory.value?.remove(searchHistory.value?.last())
                searchHistory.value?.add(0, newParameters)
            } else {
                searchHistory.value?.add(0, newParameters)
            }

            // Serialises the whole list, so the stored JSON matches searchHistory after the
            // reordering above.
            putString(PreferenceKeys.searchHistoryKey(), Gson().toJson(searchHistory.value))
            apply()
            callback(true)
        }
    }

    /**
     * On status 200 it passes the body with a null error; any other status or a transport failure
     * passes an empty array and a ResponseError.
     */
    private class MiniPreviewCallback(private val callback: (Array<MiniPreview>, ResponseError?) -> Unit) :
        Callback<Array<MiniPreview>> {
        override fun onResponse(call: Call<Array<MiniPreview>>, response: Response<Array<MiniPreview>>) {
            if (response.code() == HttpURLConnection.HTTP_OK) {
                callback(response.body()!!, null)
            } else {
                callback(arrayOf(), ResponseError(response.code(), "Can't retrieve data right now..."))
            }
        }

        override fun onFailure(call: Call<Array<MiniPreview>>, t: Throwable) {
            callback(arrayOf(), ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
        }

    }
}
