/*
 * Keeps the logged-in user's saved searches in step with the server. Each network method enqueues
 * an asynchronous call on CommsHelper.client and reports through a callback that receives either a
 * result or a ResponseError. Only saveRicercaSalvata also changes the local list, by passing the
 * record the server returns to addRicercaSalvata. Update and delete only talk to the server, and
 * the two removeRicercaSalvata overloads only edit the local list. Every local edit replaces
 * UserHelper.user.ricercheSalvate with a new list, so it needs a user whose list is already
 * non-null, otherwise it throws.
 */
package com.elmebex.astegiudiziarie.comms.helper

import com.elmebex.astegiudiziarie.R
import android.annotation.SuppressLint
import android.text.format.DateUtils
import androidx.appcompat.app.AppCompatActivity
import androidx.core.os.bundleOf
import com.google.gson.Gson
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.RicercaSalvata
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.comms.model.User
import constants.PreferenceKeys
import ui.dialog.TextFieldDialogFragment
import java.util.Calendar
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.elmebex.astegiudiziarie.utils.DateFormatter
import java.net.HttpURLConnection

class RicercaSalvataHelper {

    companion object {

        /**
         * The search is first put at the front, but the re-sort by idRicercaSalvata descending
         * decides its final place; for example, ids [7, 3] plus a new 9 become [9, 7, 3].
         */
        fun addRicercaSalvata(ricerca: RicercaSalvata) {
            UserHelper.user!!.ricercheSalvate = UserHelper.user!!.ricercheSalvate!!.toMutableList().apply {
                add(0, ricerca)
            }.sortedByDescending {
                it.idRicercaSalvata
            }
        }

        /**
         * Needs a non-null idUser. Any status other than 200 gives an empty list plus an error
         * carrying the HTTP code and message. A transport failure gives an empty list plus
         * GENERIC_ERROR_CODE and the exception text. The result is only handed to the callback,
         * not stored on the user.
         */
        fun getRicercheSalvate(user: User, callback: (List<RicercaSalvata>?, error: ResponseError?) -> Unit) {
            CommsHelper.client.getRicercheSalvate(user.idUser!!).enqueue(object : Callback<List<RicercaSalvata>> {
                override fun onResponse(call: Call<List<RicercaSalvata>?>, response: Response<List<RicercaSalvata>?>) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        val ricerche = response.body()!!
                        callback(ricerche, null)
                    } else {
                        callback(listOf(), ResponseError(response.code(), response.message()))
                    }
                }

                override fun onFailure(call: Call<List<RicercaSalvata>?>, e: Throwable) {
                    e.printStackTrace()
                    callback(listOf(), ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString()))
                }
            })
        }

        @SuppressLint("NewApi")
        fun saveRicercaSalvata(description: String, searchParameters: SearchParameters, callback: (ricercaSalvata: RicercaSalvata?, error: ResponseError?) -> Unit) {
            // Both the insertion date and the last-viewed date get this same formatted timestamp.
            val timeNow = DateFormatter.formatDate(DateUtils(), Calendar.getInstance().timeInMillis)
            // Runs before serialising, so jsonParameters holds the prices as checkPrezzi leaves them.
            searchParameters.checkPrezzi()
            // The id stays null in the request. New saves always turn mail notifications on.
            val savedRicerca = RicercaSalvata(
                idRicercaSalvata = null,
                idUser = UserHelper.user!!.idUser,
                descrizione = description,
                dataInserimento = timeNow,
                dataUltimaVisualizzazione = timeNow,
                jsonParameters = Gson().toJson(searchParameters),
                notificheMail = true
            )

            CommsHelper.client.saveRicercaSalvata(savedRicerca).enqueue(object : Callback<RicercaSalvata> {
                override fun onResponse(call: Call<RicercaSalvata?>, response: Response<RicercaSalvata?>) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        val ricerca = response.body()!!
                        // The callback runs before the record joins the user's list, so code
                        // inside the callback that reads ricercheSalvate will not see it yet.
                        callback(ricerca, null)
                        addRicercaSalvata(ricerca)
                    } else {
                        // On a non-200 reply nothing is added locally and the callback gets a null
                        // record.
                        callback(null, ResponseError(response.code(), response.errorBody().toString()))
                    }
                }

                override fun onFailure(call: Call<RicercaSalvata?>, e: Throwable) {
                    e.printStackTrace()
                    callback(null, ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString()))
                }
            })

        }

        /**
         * Asks for a description in a dialog. Only a non-null entry starts the save. A null result
         * saves nothing and never calls the callback.
         */
        fun saveRicercaSalvataWithDescriptionDialog(searchParameters: SearchParameters, callback: (ricercaSalvata: RicercaSalvata?, error: ResponseError?) -> Unit, activity: AppCompatActivity) {
            val dialog = TextFieldDialogFragment.newInstance(
                bundleOf(
                    PreferenceKeys.descriptionKey() to OIApplication.appContext.getString(R.string.saved_search_description_explanation),
                    PreferenceKeys.titleKey() to OIApplication.appContext.getString(R.string.es_ricerca_immobiliare_a)
                )
            ) {
                if(it != null) {
                    saveRicercaSalvata(it, searchParameters, callback)
                }
            }
            dialog.show(activity.supportFragmentManager, TextFieldDialogFragment::class.java.simpleName)
        }

        /**
         * Removes the first element equal to ricerca. If there is none, the contents stay the
         * same, but the field still gets a new copy.
         */
        fun removeRicercaSalvata(ricerca: RicercaSalvata) {
            UserHelper.user!!.ricercheSalvate = UserHelper.user!!.ricercheSalvate!!.toMutableList().apply {
                this.remove(ricerca)
            }
        }

        /**
         * The index must be inside the current list, otherwise the lookup throws before anything
         * is removed.
         */
        fun removeRicercaSalvata(i: Int) {
            removeRicercaSalvata(UserHelper.user!!.ricercheSalvate!![i])
        }

        /**
         * Reports true only on HTTP 200, and false with an error otherwise. It does not touch the
         * user's local list, so keeping that list in step is up to the caller.
         */
        fun updateRicercaSalvata(ricerca: RicercaSalvata, callback: (success: Boolean?, error: ResponseError?) -> Unit) {
            CommsHelper.client.updateRicercaSalvata(ricerca).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        callback(true, null)
                    } else {
                        callback(false, ResponseError(response.code(), "${response.errorBody()}"))
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, e: Throwable) {
                    e.printStackTrace()
                    callback(false, ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString()))
                }
            })
        }

        /**
         * A null error means the server answered 200. The local list is left alone, so callers
         * pair this with removeRicercaSalvata.
         */
        fun deleteRicercaSalvata(idRicercaSalvata: Long, callback: (error: ResponseError?) -> Unit) {

            CommsHelper.client.deleteRicercaSalvata(idRicercaSalvata).enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody?>, response: Response<ResponseBody?>) {
                    if (response.code() == HttpURLConnection.HTTP_OK) {
                        callback(null)
                    } else {
                        callback(ResponseError(response.code(), "${response.errorBody()}"))
                    }
                }

                override fun onFailure(call: Call<ResponseBody?>, e: Throwable) {
                    e.printStackTrace()
                    callback(ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString()))
                }
            })
        }

    }

}
