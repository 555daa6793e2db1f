/*
 * Builds Retrofit service implementations whose JSON is converted with a Gson instance that has
 * its own Date handling, over an OkHttp client with 30-second connect and read timeouts. Each
 * outgoing request passes through an interceptor that sets an Accept header and, when asked, a
 * bearer token read from the default shared preferences. In debug mode a body-level logging
 * interceptor is added after it.
 */
package com.elmebex.astegiudiziarie.comms

import android.util.Log
import androidx.preference.PreferenceManager
import json.DateDeserializer
import constants.PreferenceKeys
import com.google.gson.GsonBuilder
import com.elmebex.astegiudiziarie.OIApplication
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.util.Date
import java.util.concurrent.TimeUnit

object OIServiceGenerator
{

    fun <S> createService(
        serviceClass: Class<S>,
        baseUrl: String,
        debug: Boolean?,
        addAuthHeader: Boolean
    ): S
    {

        // Every Date field in a response body is parsed by DateDeserializer rather than by Gson's
        // default date handling.
        val gson = GsonBuilder()
            .registerTypeAdapter(Date::class.java, DateDeserializer())
            .create()
        val builder = Retrofit.Builder()
            .baseUrl(baseUrl)
            .addConverterFactory(GsonConverterFactory.create(gson))

        val httpClient = OkHttpClient.Builder()
        httpClient.connectTimeout(30, TimeUnit.SECONDS)
        httpClient.readTimeout(30, TimeUnit.SECONDS)
        httpClient.addInterceptor { chain ->
            val original = chain.request()
            val requestBuilder: Request.Builder = original.newBuilder()
                .header("Accept", "application/json")
            if (addAuthHeader)
            {
                // The token is read again on each request, so a token saved after the service was
                // created is still used.
                val sharedPrefs = PreferenceManager.getDefaultSharedPreferences(OIApplication.applicationContext())
                val authToken = sharedPrefs.getString(PreferenceKeys.ExtraKeys.tokenKey(), null)
                // With no stored token the request goes out with no Authorization header and is
                // not blocked.
                if (authToken != null)
                {
                    requestBuilder.header("Authorization", "Bearer $authToken")
                }
            }
            // header() replaces any value already set, so an Accept or Authorization header placed
            // on the request by the caller wins over the ones set above.
            for ((name, value) in original.headers)
            {
                requestBuilder.header(name, value)
            }
            chain.proceed(requestBuilder.build())
        }

        // The logging interceptor is added after the header interceptor, so the logged requests
        // already carry the Accept and Authorization headers.
        if (debug!!)
        {
            val logging = HttpLoggingInterceptor()
            logging.level = HttpLoggingInterceptor.Level.BODY
            httpClient.addInterceptor(logging)
        }

        builder.client(httpClient.build())
        val retrofit = builder.build()
        return retrofit.create(serviceClass)
    }

    private class OIInterceptor : Interceptor
    {

        companion object
        {
            private val TAG = OIInterceptor::class.java.name
        }

        override fun intercept(chain: Interceptor.Chain): Response
        {
            val response: Response = chain.proceed(chain.request())
            // Reads the whole response body as text and logs it at warning level before returning
            // the response.
            Log.w(TAG, response.body!!.string())
            return response
        }
    }

}
