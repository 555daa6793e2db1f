package com.elmebex.astegiudiziarie.comms.helper

import app.network.AppConstants
import com.elmebex.astegiudiziarie.R
import android.util.Log
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.comms.GDPRCalls
import com.elmebex.astegiudiziarie.comms.OIServiceGenerator
import com.elmebex.astegiudiziarie.comms.model.ConsentType
import com.elmebex.astegiudiziarie.comms.model.ConsentTypeBody
import com.elmebex.astegiudiziarie.comms.model.PrivacyVersion
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.UserConsent
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.ArrayList
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.net.HttpURLConnection

/**
 *  Helper class for GDPR operations
 */

object GDPRHelper {

    val client: GDPRCalls by lazy {
        OIServiceGenerator.createService(GDPRCalls::class.java, AppConstants.serverUrl("https://gdpr.example"), false, false)
    }

    private val TAG = GDPRHelper::class.java.simpleName

    /**
     * First access blocks the calling thread until the consent types request finishes on a single
     * worker thread. A non-200 reply yields an empty array, and that result is cached like any
     * other, with no later retry.
     */
    val types: Array<ConsentType> by lazy {

        val data: Array<ConsentType> = Executors.newFixedThreadPool(1).submit<Array<ConsentType>> {
            val response = client.getConsentTypes().execute()
            if ( response.code() == HttpURLConnection.HTTP_OK ) {
                response.body()!!
            } else {
                val errRsp = ResponseError.newInstance(response)
                Log.d(TAG, errRsp.toFullErrorString())
                emptyArray()
            }
        }.get()
        return@lazy data
    }

    // Mark - Privacy body Operations

    /**
     *  Retrieve the privacy version from server
     *
     *////////////////////////////////////
    fun getPrivacy(callback: (privacyVersion: PrivacyVersion?, err: ResponseError?) -> Any?) {
        // The request is enqueued, so the callback runs on Retrofit's callback executor, which is
        // the main thread on Android.
        client.getPrivacyData().enqueue(object : Callback<PrivacyVersion?> {

            override fun onResponse(call: Call<PrivacyVersion?>, response: Response<PrivacyVersion?>) {
                // The network call was a success and we got a response
                if (response.code() == HttpURLConnection.HTTP_OK ) {
                    callback(response.body(), null)
                }
                else {
                    val errRsp = ResponseError.newInstance(response)
                    // The log gets a localized generic message, while the parsed server error goes
                    // to the callback.
                    Log.d(TAG, OIApplication.context.getString(R.string.service_temporarily_unavailable_please_try_later))
                    callback(null, errRsp)
                }
            }

            // Transport failures are reported with code 1000, a value no HTTP status uses.
            override fun onFailure(call: Call<PrivacyVersion?>, t: Throwable) {
                // the network call was a failure
                val errFail = ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString())
                Log.e(TAG, errFail.toFullErrorString())
                callback(null, errFail)
            }
        })
    }

    /**
     *  Retrieve the consent status of the current user from server
     *
     *////////////////////////////////////
    fun getUserConsentStatus(callback: (userConsents:Array<UserConsent>?, err: ResponseError?) -> Unit) {
        // Requires a logged-in user with a globalID; otherwise this throws before any request is
        // sent.
        client.getUserStatus(UserHelper.user!!.globalID!!).enqueue(object : Callback<Array<UserConsent>?> {

            override fun onResponse(call: Call<Array<UserConsent>?>, response: Response<Array<UserConsent>?>) {
                // The network call was a success and we got a response
                if (response.code() == HttpURLConnection.HTTP_OK ) {
                    callback(response.body()!!, null)
                }
                else {
                    val errRsp = ResponseError.newInstance(response)
                    Log.d(TAG, errRsp.toFullErrorString())
                    // On error the callback receives an empty array, never null, together with the
                    // error.
                    callback(emptyArray(), errRsp)
                }
            }

            override fun onFailure(call: Call<Array<UserConsent>?>, t: Throwable) {
                // the network call was a failure
                val errFail = ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString())
                Log.e(TAG, errFail.toFullErrorString())
                callback(emptyArray(), errFail)
            }
        })
    }

    /**
     *  Save consents to server
     *
     *////////////////////////////////////
    fun saveConsents(privacyBody: ConsentTypeBody,
                     aggiornamentiBody: ConsentTypeBody,
                     promozionaliBody: ConsentTypeBody,
                     callback: (err: ResponseError?) -> Any?
    ) {

        // Each task posts one consent and returns null on success or the server's error.
        val taskList = ArrayList<Callable<ResponseError?>>()

        taskList.add(Callable<ResponseError?> {
            val response = client.gdprConsent(privacyBody).execute()
            if ( response.isSuccessful) {
                return@Callable null
            } else {
                return@Callable ResponseError.newInstance(response)
            }
        })

        taskList.add(Callable<ResponseError?> {
            val response = client.gdprConsent(aggiornamentiBody).execute()
            if ( response.isSuccessful) {
                return@Callable null
            } else {
                return@Callable ResponseError.newInstance(response)
            }
        })

        taskList.add(Callable<ResponseError?> {
            val response = client.gdprConsent(promozionaliBody).execute()
            if ( response.isSuccessful) {
                return@Callable null
            } else {
                return@Callable ResponseError.newInstance(response)
            }
        })

        // invokeAll runs the three posts in parallel and blocks the caller until all of them
        // complete.
        val futures = Executors.newFixedThreadPool(3).invokeAll(taskList)

        var theErr: ResponseError? = null

        // If several posts fail, only the last one in list order is kept. For example, if privacy
        // and updates both fail, the updates error is reported. A post that never got an answer
        // (no network) is reported with code 1000.
        for (f in futures) {
            val err = runCatching { f?.get() }.getOrElse { ResponseError(ResponseError.GENERIC_ERROR_CODE, it.cause?.message ?: it.toString()) }
            if (err != null) {
                theErr = err
            }
        }
        // The callback runs on the caller's thread, after all three requests have finished.
        callback(theErr)
    }

//// Mark - Post consent


    /**
     *  Post specific consent
     *
     *////////////////////////////////////
    fun sendConsent(consentType: ConsentTypeBody, callback: (err: ResponseError?) -> Unit) {

        val currentUser = UserHelper.user

        // idAnagrafica is replaced with the current user's globalID, or with null when nobody is logged
        // in. copy leaves the caller's body unchanged.
        client.gdprConsent(consentType.copy(idAnagrafica = currentUser?.globalID)).enqueue(object : Callback<ResponseBody> {
            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                // The network call was a success and we got a response
                if (response.code() == HttpURLConnection.HTTP_OK ) {
                    callback(null)
                }
                else {
                    // Only 200 counts as success here, whereas saveConsents accepts any 2xx
                    // status.
                    callback(ResponseError(response.code(), "${response.errorBody()}"))
                }
            }
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                // the network call was a failure
                callback(ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
                t.printStackTrace()
            }
        })
    }

}
