/*
 * Loads price slider step arrays from the server and stores them in the shared sliderValues field,
 * which getSliderValues then reads for each goods category. The blocking overload returns the
 * values, or null on a non-200 code. The async overload always assigns sliderValues before
 * invoking the callback, using a default PriceSliderValues on an error or failure, so the callback
 * can read the field.
 */
package com.elmebex.astegiudiziarie.comms.helper

import android.util.Log
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.PriceSliderValues
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

object PriceHelper {

    private val TAG = PriceHelper::class.java.simpleName
    /**
     * Null until one of the retrieve methods assigns it. While it is null, getSliderValues returns
     * an empty array for any non-null gender.
     */
    var sliderValues: PriceSliderValues? = null

    internal fun retrieveSliderValues(): PriceSliderValues? {
        // execute() runs the request synchronously on the calling thread, and any exception it
        // throws propagates to the caller. A non-200 code returns null and leaves sliderValues
        // unchanged.
        val response = CommsHelper.client.getPriceSliderValues().execute()
        if (response.code() == HttpURLConnection.HTTP_OK) {
            this@PriceHelper.sliderValues = response.body()
            return sliderValues
        }
        return null
    }

    internal fun retrieveSliderValues(callback: () -> Unit) {

        CommsHelper.client.getPriceSliderValues().enqueue(object : Callback<PriceSliderValues> {
            override fun onResponse(call: Call<PriceSliderValues>, response: Response<PriceSliderValues>) {
                if (response.code() == HttpURLConnection.HTTP_OK) {
                    sliderValues = response.body()
                } else {
                    sliderValues = PriceSliderValues()
                    Log.e(TAG, ResponseError(response.code(), "Can't retrieve price slider values!!!").toFullErrorString())
                }
                callback()
            }

            override fun onFailure(call: Call<PriceSliderValues>, t: Throwable) {
                sliderValues = PriceSliderValues()
                t.printStackTrace()
                callback()
            }
        })
    }

    fun getSliderValues(gender: TipologiaBene.GENDER?): IntArray {
        if (gender == null)
            // With no category, the full range from 0 to 500000000 is returned.
            return intArrayOf(0, 500000000)
        else
            return when (gender) {
                TipologiaBene.GENDER.IMMOBILI -> sliderValues?.priceStepsImmobili
                TipologiaBene.GENDER.MOBILI -> sliderValues?.priceStepsMobili
                TipologiaBene.GENDER.IMMATERIALI -> sliderValues?.priceStepsImmateriali
                TipologiaBene.GENDER.AZIENDE -> sliderValues?.priceStepsAziende
            } ?: intArrayOf()
    }
}
