/*
 * Declares the server endpoints as Retrofit methods. Each one returns a Call that the caller runs
 * with execute or enqueue. Retrofit builds the request from the annotations: @Path values fill the
 * braces in the URL, @Query values join the query string, and @Body objects are serialised by the
 * service's converter. Methods typed Call<ResponseBody> hand back the raw body for the caller to
 * read, while Call<Unit> ignores it. The nested data classes are request bodies for the account
 * calls.
 */
package com.elmebex.astegiudiziarie.comms

import com.elmebex.astegiudiziarie.comms.model.AstaPreferita
import com.elmebex.astegiudiziarie.comms.model.CategoriaBene
import com.elmebex.astegiudiziarie.comms.model.CategoriaUtente
import com.elmebex.astegiudiziarie.comms.model.IdAndDescription
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
import com.elmebex.astegiudiziarie.comms.model.MiniPreview
import com.elmebex.astegiudiziarie.comms.model.ModalitaVendita
import com.elmebex.astegiudiziarie.comms.model.Nazione
import com.elmebex.astegiudiziarie.comms.model.News
import com.elmebex.astegiudiziarie.comms.model.NumeroPubblicazione
import com.elmebex.astegiudiziarie.comms.model.OrdinamentoPreferityRequest
import com.elmebex.astegiudiziarie.comms.model.PriceSliderValues
import com.elmebex.astegiudiziarie.comms.model.Provincia
import com.elmebex.astegiudiziarie.comms.model.RicercaSalvata
import com.elmebex.astegiudiziarie.comms.model.SchedaDettaglio
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.comms.model.TipoAsta
import com.elmebex.astegiudiziarie.comms.model.TipoConsegna
import com.elmebex.astegiudiziarie.comms.model.TipoVendita
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import com.elmebex.astegiudiziarie.comms.model.TipologiaSegnalazioneErrore
import com.elmebex.astegiudiziarie.comms.model.TipologiaUtente
import com.elmebex.astegiudiziarie.comms.model.Tribunale
import com.elmebex.astegiudiziarie.comms.model.User
import com.elmebex.astegiudiziarie.comms.model.UserDevice
import com.elmebex.astegiudiziarie.comms.model.UserInfo
import com.elmebex.astegiudiziarie.comms.model.UserLogin
import com.elmebex.astegiudiziarie.comms.model.UserWrapper
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The app's API. The base URL ends with "api/", so every path here is relative to it. Calls made
 * through CommsHelper.client carry "Authorization: Bearer <token>".
 */
interface Calls {

    /**
     * Only the current and the new password are sent. The confirmation field is checked on the
     * client and never leaves it.
     */
    data class ChangePasswordRequestBody(val oldPassword: String, val newPassword: String)

    /**
     * lockoutEnabled and accessFailedCount are non-null, so every update must supply them; all the
     * other fields may be null.
     */
    data class UserUpdateRequestBody(
        val idUser: Long?,
        val username: String?,
        val email: String?,
        val emailConfirmed: Boolean?,
        val phoneNumber: String?,
        val lockoutEnabled: Boolean,
        val accessFailedCount: Long,
        val notificheMail: Boolean?
    )

    /**
     * The password reset sends only the e-mail address.
     */
    data class PasswordResetRequestBody(val email: String)

    // Lookup lists

    @GET("nazioni")
    fun getNazioni(): Call<ArrayList<Nazione>>

    @GET("province")
    fun getProvince(): Call<ArrayList<Provincia>>

    /**
     * idCatBene fills {idTipologiaBene}, so 3 requests "categorie-bene/3".
     */
    @GET("categorie-bene/{idTipologiaBene}")
    fun getCategorieBene(@Path("idTipologiaBene") idCatBene: Long): Call<Array<CategoriaBene>>

    @GET("categorie-utente")
    fun getCategorieUtente(): Call<Array<CategoriaUtente>>

    @GET("tipologie-utente")
    fun getTipologieUtente(): Call<Array<TipologiaUtente>>

    /**
     * The body type is nullable, so Kotlin callers must handle a missing list.
     */
    @GET("modalita-vendita")
    fun getModalitaVendita(): Call<Array<ModalitaVendita>?>

    @GET("tipi-vendita")
    fun getTipiVendita(): Call<Array<TipoVendita>>

    @GET("tipi-asta")
    fun getTipiAsta(): Call<Array<TipoAsta>>

    @GET("numeri-pubblicazione")
    fun getNumeroPubblicazione(): Call<Array<NumeroPubblicazione>>

    @GET("tribunali")
    fun getTribunali(): Call<Array<Tribunale>>

    @GET("tipologie-consegna")
    fun getTipologieConsegna(): Call<Array<TipoConsegna>>

    /**
     * This lookup yields a List, where most of the others yield arrays.
     */
    @GET("tipologie-segnalazione-errori")
    fun getTipologieSengalazioneErrori(): Call<List<TipologiaSegnalazioneErrore>>

    /**
     * The four genre lookups differ only in the last path segment.
     */
    @GET("tipologie-bene/immobili")
    fun getTipologieImmobili(): Call<Array<TipologiaBene>>

    @GET("tipologie-bene/mobili")
    fun getTipologieMobili(): Call<Array<TipologiaBene>>

    @GET("tipologie-bene/immateriali")
    fun getTipologieImmateriali(): Call<Array<TipologiaBene>>

    @GET("tipologie-bene/aziende")
    fun getTipologieAziende(): Call<Array<TipologiaBene>>

    @GET("stati-civili")
    fun getStatiCivili(): Call<Array<IdAndDescription>>

    /** News inserted on or after fromDate (yyyy-MM-dd). */
    @GET("news")
    fun getLatestNews(@Query("fromDate") fromDate: String): Call<MutableList<News>?>

    /**
     * The reply holds one list of steps for each genre.
     */
    @GET("price-slider-values")
    fun getPriceSliderValues(): Call<PriceSliderValues>

    // Search and lots

    @POST("search")
    fun search(@Body searchParameters: SearchParameters): Call<Array<MapSearchResult>>

    /**
     * Takes the same body as search but returns only the number of matches.
     */
    @POST("search/count")
    fun count(@Body searchParameters: SearchParameters): Call<Int>

    /**
     * The lot ids go in the request body as an array, not in the URL.
     */
    @POST("mini-preview")
    fun getMiniPreview(@Body idLotti: LongArray): Call<Array<MiniPreview>>

    /** One lot id for each auction id that is known, in the order given. */
    @POST("lotti/id-da-aste")
    fun getIdLottoFromIdAsta(@Body idAste: LongArray): Call<LongArray>

    @GET("scheda-dettaglio/{idLotto}")
    fun getSchedaDettaglio(@Path("idLotto") idLotto: Long): Call<SchedaDettaglio>

    // Favourite auctions

    @GET("aste-preferite/utente/{idUser}")
    fun getAstePreferite(@Path("idUser") idUser: Long): Call<List<AstaPreferita>>

    /**
     * Unlike update and delete, the reply is parsed into an AstaPreferita.
     */
    @POST("aste-preferite")
    fun setAstaPreferita(@Body astaPreferita: AstaPreferita): Call<AstaPreferita>

    /** An error answer carries a ResponseMessage body. */
    @PUT("aste-preferite")
    fun updateAstaPreferita(@Body astaPreferita: AstaPreferita): Call<ResponseBody>

    @DELETE("aste-preferite/{id}")
    fun deleteAstaPreferita(@Path("id") id: Long): Call<ResponseBody>

    // Saved searches

    @GET("ricerche-salvate/utente/{idUser}")
    fun getRicercheSalvate(@Path("idUser") idUser: Long): Call<List<RicercaSalvata>>

    /**
     * As with favourites, saving returns the parsed object, while update and delete return the raw
     * body.
     */
    @POST("ricerche-salvate")
    fun saveRicercaSalvata(@Body ricercaSalvata: RicercaSalvata): Call<RicercaSalvata>

    @PUT("ricerche-salvate")
    fun updateRicercaSalvata(@Body ricercaSalvata: RicercaSalvata): Call<ResponseBody>

    @DELETE("ricerche-salvate/{id}")
    fun deleteRicercaSalvata(@Path("id") id: Long): Call<ResponseBody>

    // Account

    /** 200 with the token in the Authorization header; 409 when the username is taken. */
    @POST("user/signup")
    fun signup(@Body userWrapper: UserWrapper): Call<User>

    /**
     * 200 with the token in the Authorization header; 401 for wrong credentials; 403 with
     * {"emailConfirmed": false} (and a token) while the e-mail is unconfirmed, or with
     * {"emailConfirmed": true} when the password has expired.
     */
    @POST("user/login")
    fun login(@Body userLogin: UserLogin): Call<User>

    /**
     * Sends no body at all.
     */
    @POST("user/confirmation-email")
    fun sendConfirmationEmail(): Call<ResponseBody>

    /** 200 with {"registered": true} for a known account, 401 for an unknown one. */
    @POST("user/password-reset")
    fun resetPassword(@Body body: PasswordResetRequestBody): Call<ResponseBody>

    /** The user with userInfo, devices, ricercheSalvate and astePreferite. */
    @GET("user")
    fun getUserInfo(): Call<User>

    /**
     * Sends a UserUpdateRequestBody.
     */
    @PUT("user")
    fun updateUser(@Body body: UserUpdateRequestBody): Call<ResponseBody>

    /**
     * Neither the path nor the body carries an id, so the request's Authorization header alone
     * identifies the account.
     */
    @DELETE("user")
    fun deleteUser(): Call<ResponseBody>

    /**
     * With Call<Unit> the caller learns only success or an HTTP error.
     */
    @POST("user/change-password")
    fun changePassword(@Body body: ChangePasswordRequestBody): Call<Unit>

    @POST("user/logout")
    fun logout(): Call<ResponseBody>

    /**
     * Only the UserInfo profile is sent, not the account fields.
     */
    @PUT("user/profile")
    fun updateUserProfile(@Body userInfo: UserInfo): Call<ResponseBody>

    /**
     * The body carries only the numeric order id.
     */
    @PUT("user/ordinamento-preferiti")
    fun setOrdinamentoPreferiti(@Body body: OrdinamentoPreferityRequest): Call<Unit>

    /**
     * POST registers a new device and returns the stored device. The PUT below updates an existing
     * device and returns the raw body.
     */
    @POST("user/devices")
    fun setUserDeviceData(@Body device: UserDevice): Call<UserDevice>

    @PUT("user/devices")
    fun updateUserDeviceData(@Body device: UserDevice): Call<ResponseBody>
}
