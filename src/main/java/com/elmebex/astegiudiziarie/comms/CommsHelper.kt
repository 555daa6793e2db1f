package com.elmebex.astegiudiziarie.comms

import app.network.AppConstants

/** The services of the app's server API: with the user's bearer token, and without it. */
object CommsHelper {

    private val baseUrl: String get() = AppConstants.serverUrl("https://www.vendor.example/api/")

    val client: Calls by lazy { OIServiceGenerator.createService(Calls::class.java, baseUrl, false, true) }

    private val noAuthClient: Calls by lazy { OIServiceGenerator.createService(Calls::class.java, baseUrl, false, false) }

    fun getClientNoAuth(): Calls = noAuthClient
}
