package com.elmebex.astegiudiziarie.comms.helper

import android.util.Log
import androidx.preference.PreferenceManager
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.News
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import constants.PreferenceKeys
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList
import java.util.Calendar
import java.net.HttpURLConnection

class NewsHelper {

    companion object {

        val TAG: String = NewsHelper::class.java.simpleName

        /**
         * Returns the latest news from the server, starting from the date of the last successful update saved
         * on device. If no date was saved yet, today's date is used.
         * @param callback receives the news or the error
         */
        fun getLatestNews(callback: (news: List<News>?, err: ResponseError?) -> Unit) {

            val sharedPref = PreferenceManager.getDefaultSharedPreferences(OIApplication.context)

            // The stored value is the date of the last successful fetch, as zero-padded
            // year-month-day text, so the same day always compares equal as a string.
            var fromDate = sharedPref.getString(PreferenceKeys.extraKeys.newsDateKey(), null)

            val cal = Calendar.getInstance()
            val todayDateStr = String.format("%tY-%tm-%td", cal, cal, cal)

            if (fromDate == todayDateStr) {
                callback(ArrayList(), null)
                return
            }

            if (fromDate == null) {
                fromDate = todayDateStr
            }

            CommsHelper.client.getLatestNews(fromDate).enqueue(object : Callback<MutableList<News>?> {
                override fun onResponse(call: Call<MutableList<News>?>, response: Response<MutableList<News>?>) {
                    // The network call was a success and we got a response
                    if (response.code() == HttpURLConnection.HTTP_OK ) {
                        // The date advances only on a 200 reply, so after a failure the next call
                        // asks again from the same date.
                        sharedPref.edit().putString(PreferenceKeys.extraKeys.newsDateKey(), todayDateStr).apply()
                        // Only news with visibile equal to false are dropped; a null visibile
                        // keeps the item.
                        val data = response.body()!!
                        // Remove all invisible news
                        data.removeAll { it.visibile == false }
                        callback(data, null)
                    }
                    else {
                        val errRsp = ResponseError.newInstance(response)
                        Log.d(TAG, errRsp.toFullErrorString())
                        // Errors give the callback an empty list rather than null.
                        callback(ArrayList(), errRsp)
                    }
                }
                override fun onFailure(call: Call<MutableList<News>?>, t: Throwable) {
                    // the network call was a failure
                    val errFail = ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString())
                    Log.e(TAG, errFail.toFullErrorString())
                    callback(ArrayList(), errFail)
                }
            })
        }

    }

}
