/*
 * Holds the signed-in user in memory and wraps the account endpoints of the REST client, from
 * signup and login through profile changes to logout and deletion. Each request is enqueued
 * asynchronously, and its outcome reaches the caller through a callback. Transport failures become
 * a ResponseError with GENERIC_ERROR_CODE. Successful calls keep three copies in step: the user
 * field, the user JSON and bearer token in default shared preferences, and the token handed to
 * PreferenceKeys. Every write of the user JSON sets password to null, while the in-memory user may
 * keep it. Both login paths end by refreshing the user through getUserInfo and linking this
 * device, and several later methods dereference user with !!, so they must run only after a login.
 */
package com.elmebex.astegiudiziarie.comms.helper

import android.util.Log
import android.widget.Toast
import androidx.preference.PreferenceManager
import app.helpers.DeviceRegistry
import com.google.gson.Gson
import com.elmebex.astegiudiziarie.OIApplication.Companion.appContext
import com.elmebex.astegiudiziarie.comms.Calls
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.AstaPreferita
import com.elmebex.astegiudiziarie.comms.model.ConsentTypeBody
import com.elmebex.astegiudiziarie.comms.model.Order
import com.elmebex.astegiudiziarie.comms.model.OrdinamentoPreferityRequest
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.Token
import com.elmebex.astegiudiziarie.comms.model.User
import com.elmebex.astegiudiziarie.comms.model.UserLogin
import com.elmebex.astegiudiziarie.comms.model.UserWrapper
import constants.PreferenceKeys
import app.network.DeviceInfo
import okhttp3.ResponseBody
import org.json.JSONObject
import retrofit2.Call
import retrofit2.Callback
import java.net.HttpURLConnection

object UserHelper {

    /**
     * Log tag taken from the object's simple class name.
     */
    private val TAG = UserHelper::class.java.simpleName

    /**
     * The signed-in user, or null. Signup, login and every successful getUserInfo set it. A failed
     * signup, a login answered with a code other than 200 or 403, logout and account deletion
     * clear it. A 403 login leaves it as it was.
     */
    var user: User? = null
    /**
     * A Kotlin var named user already compiles to a JVM getter called getUser. This explicit
     * function would clash with that getter, so JvmName exposes it to Java as currentUser instead.
     */
    @JvmName("currentUser") fun getUser() = user

    /**
     * A user object that was parsed without an idUser does not count as logged in.
     */
    fun isUserLogged() = user != null && user?.idUser != null

    /**
     * Ok comes from a completed login or restore. EmailToBeConfirmed comes from signup and from an
     * unconfirmed 403 login. ExpiredPassword comes from a 403 whose body says the email is
     * confirmed. Unauthorized comes from other login codes or a 401 restore. Error covers
     * everything else.
     */
    enum class LOGIN_RESPONSE {
        Ok, EmailToBeConfirmed, Unauthorized, Error, ExpiredPassword
    }

    /**
     * Registers the user. On 200 the caller gets EmailToBeConfirmed rather than Ok, and the
     * confirmation email and GDPR consents are then sent without waiting for their results. Errors
     * from those follow-up calls surface only as toasts.
     */
    fun signup(
        user: User,
        callback: (user: User?, LOGIN_RESPONSE, ResponseError?) -> Unit,
        privacyConsent: ConsentTypeBody,
        aggiornamentiProdottiConsent: ConsentTypeBody,
        promozionaliConsent: ConsentTypeBody
    ) {
        CommsHelper.client.signup(UserWrapper(user)).apply {
            enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>, response: retrofit2.Response<User>) {
                    when (response.code()) {
                        HttpURLConnection.HTTP_OK -> {
                            val headers = response.headers()
                            // The ignore-case replace strips the scheme in either case. For
                            // example, "Bearer abc" or "bearer abc" both give "abc". A missing
                            // header gives a null token, which is stored as null.
                            val token = headers["Authorization"]?.replace("Bearer ", "", true)
                            PreferenceManager.getDefaultSharedPreferences(appContext)
                                .edit()
                                .putString(PreferenceKeys.tokenKey(), token)
                                .apply()
                            this@UserHelper.user = response.body()
                            // The callback fires before the follow-up requests are enqueued, so
                            // their outcome never reaches the caller.
                            callback(response.body(), LOGIN_RESPONSE.EmailToBeConfirmed, null)
                            sendConfirmationEmail { responseError ->
                                if (responseError != null) {
                                    Toast.makeText(
                                        appContext,
                                        responseError.message,
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                            // This call must come after user is set above, because sendGDPRConsent
                            // sends nothing unless user has a globalID.
                            sendGDPRConsent(
                                privacyConsent,
                                aggiornamentiProdottiConsent,
                                promozionaliConsent
                            )
                        }
                        // A 409 gets a fixed Italian message in place of the server's reason
                        // phrase. Every other non-200 code passes response.message() through.
                        HttpURLConnection.HTTP_CONFLICT -> {
                            this@UserHelper.user = null
                            callback(
                                null, LOGIN_RESPONSE.Error, ResponseError(
                                    response.code(),
                                    "Impossibile procedere alla registrazione. Username già esistente"
                                )
                            )
                        }
                        else -> {
                            this@UserHelper.user = null
                            callback(
                                null, LOGIN_RESPONSE.Error, ResponseError(
                                    response.code(),
                                    response.message()
                                )
                            )
                        }
                    }
                }

                override fun onFailure(call: Call<User>, e: Throwable) {
                    e.printStackTrace()
                    // Prefers the exception message and falls back to its toString when the
                    // message is null.
                    callback(null, LOGIN_RESPONSE.Error, ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString()))
                }
            })
        }
    }

    fun login(
        user: User,
        callback: (LOGIN_RESPONSE, ResponseError?) -> Unit
    ) {
        // Precondition: username and password must both be non-null, or the !! throws before any
        // request is made.
        login(UserLogin.newInstance(user.username!!, user.password!!), callback)
    }

    fun login(
        userLogin: UserLogin,
        callback: (LOGIN_RESPONSE, ResponseError?) -> Unit
    ) {
        // The first response sets the user and token. A second request (getUserInfo) then
        // refreshes the user before the caller is told the result.
        CommsHelper.client.login(userLogin).apply {
            enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>, response: retrofit2.Response<User>) {
                    when (response.code()) {
                        HttpURLConnection.HTTP_OK -> {
                            // A 200 with an empty body throws here.
                            this@UserHelper.user = response.body()!!
                            val headers = response.headers()
                            val token = headers["Authorization"]?.replace("Bearer ", "", true)
                            // The login body does not carry the token in this code path, so it is
                            // attached from the header. The password is also kept in memory so
                            // later code can reuse it.
                            this@UserHelper.user?.tokens = listOf(Token(token = token))
                            this@UserHelper.user?.password = userLogin.password
                            // Persists the user without its password, together with the bare
                            // token. loginFromPreferences later reads both back.
                            PreferenceManager.getDefaultSharedPreferences(appContext)
                                .edit()
                                .putString(PreferenceKeys.userKey(), Gson().toJson(response.body()!!.copy(password = null)))
                                .putString(PreferenceKeys.tokenKey(), token)
                                .apply()
                            PreferenceKeys.setToken(this@UserHelper.user!!.tokens!![0].token!!)

                            // The caller hears of the login once the user info has answered, so
                            // what it does next is not undone by this refresh of the user.
                            getUserInfo { user, e ->
                                if (e != null) {
                                    Log.w(TAG, e.toString())
                                } else {
                                    user!!.password = userLogin.password
                                    user.tokens = listOf(Token(token = token))
                                    UserHelper.user = user
                                    PreferenceManager.getDefaultSharedPreferences(appContext)
                                        .edit()
                                        .putString(PreferenceKeys.userKey(), Gson().toJson(user.copy(password = null)))
                                        .apply()
                                    linkDevice(user)
                                }
                                // Reports Ok even when the user-info refresh failed. In that case
                                // the user from the login response stays in memory and no device
                                // link is attempted.
                                callback(LOGIN_RESPONSE.Ok, null)
                            }
                        }
                        // A 403 always drops the stored user JSON. The error body then decides
                        // between expired password, email still to confirm, and plain error.
                        HttpURLConnection.HTTP_FORBIDDEN -> {
                            PreferenceManager.getDefaultSharedPreferences(appContext)
                                .edit()
                                .remove(PreferenceKeys.userKey())
                                .apply()
                            response.errorBody()?.let {
                                // A body that is not JSON, or has no emailConfirmed, reads as not confirmed.
                                val jsonObject = runCatching { JSONObject(it.string()) }.getOrDefault(JSONObject())
                                // A confirmed email on a 403 means the password has expired. The
                                // stored token is removed, so the next restore cannot reuse it.
                                if (jsonObject.optBoolean("emailConfirmed")) {
                                    PreferenceManager.getDefaultSharedPreferences(appContext)
                                        .edit()
                                        .remove(PreferenceKeys.tokenKey())
                                        .apply()
                                    callback(LOGIN_RESPONSE.ExpiredPassword, ResponseError
                                        .newInstance(response))
                                } else {
                                    // For an unconfirmed email, the server may still send a token
                                    // in the header. That token is stored so that requests such as
                                    // sendConfirmationEmail can be made before confirmation.
                                    // Without the header, the result is Error.
                                    try {
                                        response.headers()["Authorization"]
                                            ?.replace("Bearer ", "", true)?.let { token ->
                                                PreferenceManager.getDefaultSharedPreferences(appContext)
                                                    .edit()
                                                    .putString(PreferenceKeys.tokenKey(), token)
                                                    .apply()
                                                PreferenceKeys.setToken(token)
                                                callback(
                                                    LOGIN_RESPONSE.EmailToBeConfirmed,
                                                    ResponseError
                                                        .newInstance(response)
                                                )
                                            } ?: callback(
                                            LOGIN_RESPONSE.Error,
                                            ResponseError.newInstance(response)
                                        )
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            } ?: run {
                                // This branch runs when the 403 carries no error body. The token
                                // is cleared and the result is Error.
                                PreferenceManager.getDefaultSharedPreferences(appContext)
                                    .edit()
                                    .remove(PreferenceKeys.tokenKey())
                                    .apply()
                                callback(LOGIN_RESPONSE.Error, ResponseError.newInstance(response))
                            }
                        }
                        else -> {
                            // Any other status clears both the in-memory and stored user and
                            // reports Unauthorized, carrying the HTTP code and reason phrase.
                            this@UserHelper.user = null
                            PreferenceManager.getDefaultSharedPreferences(appContext)
                                .edit()
                                .remove(PreferenceKeys.userKey())
                                .apply()
                            callback(
                                LOGIN_RESPONSE.Unauthorized,
                                ResponseError(response.code(), response.message())
                            )
                        }
                    }
                }

                override fun onFailure(call: Call<User>, e: Throwable) {
                    e.printStackTrace()
                    callback(LOGIN_RESPONSE.Error, ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString()))
                }
            })
        }
    }

    /** Links this device's push registration to the user: associo identifier_for_vendor. */
    private fun linkDevice(user: User) {
        // Matches the user's registered devices against this device's identifier and takes the
        // first match. A null devices list counts as no match.
        val currentDevice = user.devices?.firstOrNull {
            it.identifierForVendor == DeviceInfo.identifier()
        }
        if (currentDevice != null) {
            DeviceRegistry.device = currentDevice
        }
        // The device is registered only when no match exists, so a user already linked to this
        // device does not trigger a second registration. Registration errors surface only as a
        // toast.
        if (currentDevice == null)
            DeviceRegistry.registerDevice { _, e ->
                if (e != null)
                    Toast.makeText(
                        appContext,
                        e.toString(),
                        Toast.LENGTH_SHORT
                    ).show()
            }
    }

    /**
     * Restores the session at startup from the stored user JSON. A missing or blank JSON fails at
     * once with Error, without making any request.
     */
    fun loginFromPreferences(callback: (LOGIN_RESPONSE, ResponseError?) -> Unit) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(appContext)
        val userJson = prefs.getString(PreferenceKeys.userKey(), null)
        if (userJson.isNullOrBlank()) {
            callback(LOGIN_RESPONSE.Error, ResponseError(ResponseError.GENERIC_ERROR_CODE, "Dati utente non disponibili"))
        } else {
            val user = Gson().fromJson(userJson, User::class.java)
            if (user.password != null) {
                // A user stored with its password, as logins once were, logs in with it; that login
                // stores the user again without it.
                login(user, callback)
                return
            }
            // The password is not stored: the stored token, which the login asked the server to
            // remember, keeps the login.
            getUserInfo { restored, e ->
                if (restored != null) {
                    // getUserInfo has already replaced user with restored, so attaching the stored
                    // token here also updates the in-memory user.
                    val token = prefs.getString(PreferenceKeys.tokenKey(), null)
                    restored.tokens = listOf(Token(token = token))
                    // A missing stored token is handed on as an empty string.
                    PreferenceKeys.setToken(token ?: "")
                    linkDevice(restored)
                    callback(LOGIN_RESPONSE.Ok, null)
                } else if (e?.code == HttpURLConnection.HTTP_UNAUTHORIZED) {
                    prefs.edit().remove(PreferenceKeys.userKey()).apply()
                    callback(LOGIN_RESPONSE.Unauthorized, e)
                } else {
                    callback(LOGIN_RESPONSE.Error, e)
                }
            }
        }
    }

    /**
     * Maps 200 to null and 401 to a fixed message saying the user still awaits email verification.
     * Other codes and transport failures are logged and passed on as ResponseError.
     */
    fun sendConfirmationEmail(callback: (ResponseError?) -> Unit) {
        CommsHelper.client.sendConfirmationEmail().apply {
            enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                    when (response.code()) {
                        HttpURLConnection.HTTP_OK -> {
                            callback(null)
                        }
                        HttpURLConnection.HTTP_UNAUTHORIZED -> {
                            callback(
                                ResponseError(
                                    HttpURLConnection.HTTP_UNAUTHORIZED,
                                    "Utente in attesa di verifica via email"
                                )
                            )
                        }
                        else -> {
                            ResponseError.newInstance(response)
                                .also { responseError ->
                                    Log.d(TAG, responseError.toFullErrorString())
                                    callback(responseError)
                                }
                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                    ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString())
                        .also { responseError ->
                            Log.e(TAG, responseError.toFullErrorString())
                            callback(responseError)
                        }
                }
            })
        }

    }

    /**
     * On 200 the response replaces user, and it is passed to the callback. Any other code leaves
     * user untouched.
     */
    fun getUserInfo(callback: (user: User?, error: ResponseError?) -> Unit) {
        CommsHelper.client.getUserInfo().apply {
            enqueue(object : Callback<User> {
                override fun onResponse(call: Call<User>, response: retrofit2.Response<User>) {
                    when (response.code()) {
                        HttpURLConnection.HTTP_OK -> {
                            // The password is read before user is replaced below, so the new
                            // object keeps the in-memory password.
                            val password = user?.password
                            response.body()?.apply {
                                // saved searches by descending id
                                if (ricercheSalvate?.isNullOrEmpty() == false) {
                                    // The arguments to compareValues are swapped, so the sort runs
                                    // by descending id. For example, ids 3, 7, 5 become 7, 5, 3.
                                    // Null and empty lists are left as they are.
                                    ricercheSalvate = ricercheSalvate!!.sortedWith(
                                        Comparator { prima, seconda ->
                                            compareValues(
                                                seconda.idRicercaSalvata,
                                                prima.idRicercaSalvata
                                            )
                                        }
                                    )
                                }
                                this.password = password
                            }
                            // A 200 with an empty body sets user to null and passes null to the
                            // callback.
                            this@UserHelper.user = response.body()
                            callback(response.body(), null)
                        }
                        else -> {
                            callback(null, ResponseError(response.code(), response.message()))
                        }
                    }
                }

                override fun onFailure(call: Call<User>, e: Throwable) {
                    callback(null, ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString()))
                    e.printStackTrace()
                }

            })
        }
    }

    /**
     * The in-memory password and stored JSON change only after the server accepts the new
     * password. If no user is in memory, success is still reported.
     */
    fun changePassword(
        oldPassword: String,
        newPassword: String,
        callback: (ResponseError?) -> Unit
    ) {
        CommsHelper.client.changePassword(
            Calls.ChangePasswordRequestBody(
                oldPassword,
                newPassword
            )
        ).apply {
            enqueue(object : Callback<Unit> {
                override fun onResponse(call: Call<Unit>, response: retrofit2.Response<Unit>) {
                    when (response.code()) {
                        HttpURLConnection.HTTP_OK -> {
                            // The new password stays in memory only; the stored copy is written
                            // without it.
                            user?.let { user ->
                                user.password = newPassword
                                PreferenceManager.getDefaultSharedPreferences(appContext)
                                    .edit()
                                    .putString(PreferenceKeys.userKey(), Gson().toJson(user.copy(password = null)))
                                    .apply()
                            }
                            callback(null)
                        }
                        else -> {
                            ResponseError.newInstance(response)
                                .also { responseError ->
                                    Log.d(TAG, responseError.toFullErrorString())
                                    callback(responseError)
                                }
                        }
                    }
                }

                override fun onFailure(call: Call<Unit>, e: Throwable) {
                    ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString())
                        .also { responseError ->
                            Log.e(TAG, responseError.toFullErrorString())
                            callback(responseError)
                        }
                }
            })
        }

    }

    /**
     * Local session data is cleared only on a 200. On any other code or a failure, the user stays
     * logged in locally and the error is passed on.
     */
    fun logout(callback: (ResponseError?) -> Unit) {
        CommsHelper.client.logout().apply {
            enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                    when (response.code()) {
                        HttpURLConnection.HTTP_OK -> {
                            PreferenceManager.getDefaultSharedPreferences(appContext)
                                .edit()
                                .remove(PreferenceKeys.userKey())
                                .remove(PreferenceKeys.tokenKey())
                                .apply()
                            // The token is reset alongside the preference removal, so later
                            // requests carry an empty token.
                            PreferenceKeys.token = ""
                            this@UserHelper.user = null
                            callback(null)
                        }
                        else -> {
                            ResponseError.newInstance(response)
                                .also { responseError ->
                                    Log.d(TAG, responseError.toFullErrorString())
                                    callback(responseError)
                                }
                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                    ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString())
                        .also { responseError ->
                            Log.e(TAG, responseError.toFullErrorString())
                            callback(responseError)
                        }
                }
            })
        }
    }

    /**
     * The callback's return value is ignored. On 200 the local session is cleared exactly as in
     * logout.
     */
    fun deleteAccount(callback: (ResponseError?) -> Any) {
        CommsHelper.client.deleteUser().apply {
            enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                    when (response.code()) {
                        HttpURLConnection.HTTP_OK -> {
                            PreferenceManager.getDefaultSharedPreferences(appContext)
                                .edit()
                                .remove(PreferenceKeys.userKey())
                                .remove(PreferenceKeys.tokenKey())
                                .apply()
                            PreferenceKeys.token = ""
                            this@UserHelper.user = null
                            callback(null)
                        }
                        else -> {
                            ResponseError.newInstance(response)
                                .also { responseError ->
                                    Log.d(TAG, responseError.toFullErrorString())
                                    callback(responseError)
                                }
                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                    ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString())
                        .also { responseError ->
                            Log.e(TAG, responseError.toFullErrorString())
                            callback(responseError)
                        }
                }
            })
        }
    }

    /**
     * Sends the three consents as independent requests with no ordering between them. Nothing is
     * sent unless a user with a globalID is in memory.
     */
    fun sendGDPRConsent(
        privacyConsent: ConsentTypeBody,
        aggiornamentiProdottiConsent: ConsentTypeBody,
        promozionaliConsent: ConsentTypeBody
    ) {
        // A user without a globalID is not yet known to the consent service, so the consents are
        // skipped silently.
        if (this.user != null && this.user!!.globalID != null) {
            GDPRHelper.sendConsent(privacyConsent) { e ->
                if (e != null) {
                    Toast.makeText(appContext, e.toFullErrorString(), Toast.LENGTH_LONG).show()
                }
            }
            GDPRHelper.sendConsent(aggiornamentiProdottiConsent) { e ->
                if (e != null) {
                    Toast.makeText(appContext, e.toFullErrorString(), Toast.LENGTH_LONG).show()
                }
            }
            GDPRHelper.sendConsent(promozionaliConsent) { e ->
                if (e != null) {
                    Toast.makeText(appContext, e.toFullErrorString(), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    /**
     * On 200 only notificheMail is copied into the in-memory user before the stored JSON is
     * rewritten. Other fields of the request are not reflected locally until the next getUserInfo.
     */
    fun updateUser(
        request: Calls.UserUpdateRequestBody,
        callback: (ResponseError?) -> Unit
    ) {
        CommsHelper.client.updateUser(request).apply {
            enqueue(object : Callback<ResponseBody> {
                override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                    when (response.code()) {
                        HttpURLConnection.HTTP_OK -> {
                            // The success callback sits inside this let, so it runs only when a
                            // user is in memory.
                            user?.let { user ->
                                user.notificheMail = request.notificheMail
                                PreferenceManager.getDefaultSharedPreferences(appContext)
                                    .edit()
                                    .putString(PreferenceKeys.userKey(), Gson().toJson(user.copy(password = null)))
                                    .apply()
                                callback(null)
                            }
                        }
                        else -> {
                            callback(ResponseError(response.code(), response.message()))
                        }
                    }
                }

                override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                    e.printStackTrace()
                    callback(ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString()))
                }
            })
        }
    }

    /**
     * Changes only the local favourites list, making no request. Requires a user with a non-null
     * astePreferite list. Equality decides duplicates, so an equal entry is not added twice.
     */
    fun addAstaPreferita(ap: AstaPreferita) {
        if (!user!!.astePreferite!!.contains(ap)) {
            with(user!!.astePreferite!!.toMutableList()) {
                user!!.astePreferite?.union(this)
                // New favourites go to the front. For example, adding C to [A, B] gives [C, A, B].
                add(0, ap)
                user!!.astePreferite = this
            }
        }
    }

    /**
     * Removes the first entry equal to ap from the local list only. If no entry matches, the list
     * is replaced by an unchanged copy. Requires the same non-null user and list as
     * addAstaPreferita.
     */
    fun removeAstaPreferita(ap: AstaPreferita) {
        with(user!!.astePreferite!!.toMutableList()) {
            user!!.astePreferite?.union(this)
            remove(ap)
            user!!.astePreferite = this
        }
    }

    /**
     * Sends the id of the chosen favourites ordering. The local userInfo and stored JSON change
     * only after the server answers 200.
     */
    fun setOrdinamentoPreferiti(order: Order, callback: (ResponseError?) -> Unit) {
        CommsHelper.client.setOrdinamentoPreferiti(
            OrdinamentoPreferityRequest(
                order.id
            )
        ).apply {
            enqueue(object : Callback<Unit> {
                override fun onResponse(call: Call<Unit>, response: retrofit2.Response<Unit>) {
                    when (response.code()) {
                        HttpURLConnection.HTTP_OK -> {
                            // With no user or no userInfo in memory, nothing is stored locally,
                            // but success is still reported.
                            user?.let { user ->
                                user.userInfo?.idOrdinamentoPreferiti = order.id
                                PreferenceManager.getDefaultSharedPreferences(appContext)
                                    .edit()
                                    .putString(PreferenceKeys.userKey(), Gson().toJson(user.copy(password = null)))
                                    .apply()
                            }
                            callback(null)
                        }
                        else -> {
                            ResponseError.newInstance(response)
                                .also { responseError ->
                                    Log.d(TAG, responseError.toFullErrorString())
                                    callback(responseError)
                                }
                        }
                    }
                }

                override fun onFailure(call: Call<Unit>, e: Throwable) {
                    ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString())
                        .also { responseError ->
                            Log.e(TAG, responseError.toFullErrorString())
                            callback(responseError)
                        }
                }
            })
        }
    }

    /**
     * Uploads the in-memory userInfo as it stands, so the caller edits user.userInfo first and
     * then calls this. Nothing local changes on success.
     */
    fun updateUserInfo(callback: (ResponseError?) -> Unit) {
        // Throws before any request if no user or no userInfo is in memory.
        CommsHelper.client.updateUserProfile(user!!.userInfo!!)
            .apply {
                enqueue(object : Callback<ResponseBody> {
                    override fun onResponse(call: Call<ResponseBody>, response: retrofit2.Response<ResponseBody>) {
                        when (response.code()) {
                            HttpURLConnection.HTTP_OK -> {
                                callback(null)
                            }
                            else -> {
                                callback(ResponseError(response.code(), response.message()))
                            }
                        }
                    }

                    override fun onFailure(call: Call<ResponseBody>, e: Throwable) {
                        e.printStackTrace()
                        callback(ResponseError(ResponseError.GENERIC_ERROR_CODE, e.message ?: e.toString()))
                    }
                })
            }
    }
}
