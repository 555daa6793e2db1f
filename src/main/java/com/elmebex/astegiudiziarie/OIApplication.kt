/*
 * Sets up process-wide services when the application starts. onCreate enables analytics, forces
 * light mode, installs a shared Picasso loader, clears CacheManager and requests five reference
 * lists, each answered by its own callback object. It then initializes Places, restores a saved
 * login when one is stored, initializes Maps and registers a notification channel. The companion
 * exposes the application Context under several names.
 */
package com.elmebex.astegiudiziarie

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.util.Log

import androidx.appcompat.app.AppCompatDelegate
import androidx.core.content.ContextCompat
import androidx.preference.PreferenceManager

import base.OIApplicationBase

import cache.CacheManager

import com.google.android.gms.maps.MapsInitializer
import com.google.android.libraries.places.api.Places
import com.google.firebase.analytics.FirebaseAnalytics
import com.elmebex.astegiudiziarie.comms.helper.ModalitaVenditaHelper
import com.elmebex.astegiudiziarie.comms.helper.NumeroPubblicazioneHelper
import com.elmebex.astegiudiziarie.comms.helper.TipoVenditaHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaProceduraHelper
import com.elmebex.astegiudiziarie.comms.helper.TribunaleHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.squareup.picasso.OkHttp3Downloader
import com.squareup.picasso.Picasso

import app.network.NetworkMonitor
import app.network.NotificationHelper

import okhttp3.OkHttpClient

import constants.PreferenceKeys

open class OIApplication : OIApplicationBase() {
    private val TAG = OIApplication::class.java.simpleName

    private fun clearCaches() {
        CacheManager.clear()
    }

    /**
     * Builds Picasso on a default OkHttpClient and registers it as the global singleton; the catch
     * lets startup go on when registering fails, for example when a singleton is already set.
     */
    private fun initPicasso() {
        val client: OkHttpClient = OkHttpClient.Builder()
            .build()
        try {
            val picasso: Picasso = Picasso.Builder(getAppContext())
                .downloader(OkHttp3Downloader(client))
                .listener { picasso, uri, exception -> onImageLoadFailed(picasso, uri, exception) }
                .build()
            Picasso.setSingletonInstance(picasso)
        } catch (e: Exception) {
            Log.w(TAG, e.localizedMessage.toString())
        }
    }

    private fun onImageLoadFailed(picasso: Picasso, uri: Uri, exception: Exception) {
        exception.printStackTrace()
    }

    private fun restoreLogin() {
        // A login is attempted only when the default preferences hold the login key, so a fresh
        // install sends no login request.
        if (PreferenceManager.getDefaultSharedPreferences(this).contains(PreferenceKeys.loginKey))
            UserHelper.loginFromPreferences(LoginCallback)
    }

    @SuppressLint("ResourceType")
    override fun onCreate() {
        super.onCreate()
        NetworkMonitor.refreshState()
        FirebaseAnalytics.getInstance(this).setAnalyticsCollectionEnabled(true)
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        initPicasso()
        clearCaches()
        // Five reference lists are requested here, each reporting to its own callback object in
        // this package.
        TipoVenditaHelper.getTipiVendita(TipoVenditaCallback)
        TipologiaProceduraHelper.getTipologie(TipologiaProceduraCallback)
        ModalitaVenditaHelper.getModalitaVendita(ModalitaVenditaCallback)
        NumeroPubblicazioneHelper.getNumeroPubblicazione(NumeroPubblicazioneCallback)
        TribunaleHelper.getTribunali(TribunaleCallback)
        Places.initialize(this, "YOUR_PLACES_API_KEY")
        restoreLogin()
        try {
            // If Maps initialization fails, the error is logged, with a fallback text when the
            // exception has no message, and startup continues.
            MapsInitializer.initialize(getAppContext())
        } catch (e: Exception) {
            Log.w(TAG, e.message?:"Unknown Error")
        }
        // The channel colour is read from resources through the application Context, and the last
        // argument is passed as null.
        NotificationHelper.createChannel("Aste Giudiziarie 2.0 - Notifiche", PreferenceKeys.channelDescription, PreferenceKeys.channelId, ContextCompat.getColor(getAppContext(), R.color.blue), null)
    }

    override fun onTerminate() {
        super.onTerminate()
    }

    companion object {
        fun getAppContext(): Context {
            return OIApplicationBase.appContext()
        }
        /**
         * JvmName renames this getter, because its default JVM name, getAppContext, would clash
         * with the function of the same name above.
         */
        @get:JvmName("appContextValue") val appContext: Context get() = getAppContext()
        val context: Context get() = getAppContext()
        val instance get() = this
        fun instance() = getAppContext()
        fun appContext() = getAppContext()
        fun context() = getAppContext()
        fun applicationContext() = getAppContext()
    }
}
