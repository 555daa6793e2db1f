package com.elmebex.astegiudiziarie.comms

import com.elmebex.astegiudiziarie.comms.model.ConsentType
import com.elmebex.astegiudiziarie.comms.model.ConsentTypeBody
import com.elmebex.astegiudiziarie.comms.model.PrivacyVersion
import com.elmebex.astegiudiziarie.comms.model.UserConsent
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

/**
 * The consent API. The base URL is the bare origin, so the paths carry the "gdpr/" prefix. No
 * Authorization header is sent.
 */
interface GDPRCalls {

    @GET("gdpr/consent-types")
    fun getConsentTypes(): Call<Array<ConsentType>>

    /** The current privacy document, with urlInformativa. */
    @GET("gdpr/privacy")
    fun getPrivacyData(): Call<PrivacyVersion?>

    /** The latest consent of each type given by the user with this globalID. */
    @GET("gdpr/users/{globalID}/consents")
    fun getUserStatus(@Path("globalID") globalID: String): Call<Array<UserConsent>?>

    @POST("gdpr/consents")
    fun gdprConsent(@Body body: ConsentTypeBody): Call<ResponseBody>
}
