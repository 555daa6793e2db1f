/*
 * Registers this device's push token for the logged-in user on the server and keeps the resulting
 * record in device. registerDevice picks a token, builds or refreshes the shared device object and
 * reads the notification preference. It then creates the record on the server if the user's device
 * list lacks it, or sends it through updateDevice otherwise. Results reach the caller through the
 * callback on the network callback thread. Some early exits never call it at all.
 */
package app.helpers

import android.util.Log
import android.widget.Toast
import androidx.preference.PreferenceManager
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import com.elmebex.astegiudiziarie.comms.model.UserDevice
import constants.PreferenceKeys
import okhttp3.ResponseBody
import app.network.DeviceInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.net.HttpURLConnection

object DeviceRegistry {

    val tag = this.javaClass.simpleName

    /**
     * Returns null when no token has ever been stored under the push-token preference key.
     */
    fun getStoredPushToken(): String? {
        return PreferenceManager.getDefaultSharedPreferences(OIApplication.context).getString(PreferenceKeys.pushToken.key, null)
    }

    /**
     * Shared between registerDevice and updateDevice; updateDevice needs it to be set first.
     */
    var device : UserDevice? = null
    @JvmName("currentDevice") fun getDevice() = device

    fun getPlatform(): String {
        return DeviceInfo.platform.value()
    }

    /**
     * With no pushToken argument, the token saved in preferences is used instead.
     */
    fun registerDevice(
        pushToken: String? = null,
        callback: (device: UserDevice?, responseError: ResponseError?) -> Unit

    ) {
        val prefs = PreferenceManager.getDefaultSharedPreferences(OIApplication.context)
        // If there is no token, no user or no user id, the method returns without calling
        // callback, so callers cannot rely on getting an answer.
        val token = pushToken ?: getStoredPushToken() ?: run {
            // Fail silently
            return@registerDevice
        }
        val user = UserHelper.getUser() ?: return
        val idUser = user.idUser?.toLong() ?: return

        // An existing device keeps its other fields: only the Android token is replaced and the
        // Huawei token is cleared.
        if (DeviceRegistry.device == null) {
            DeviceRegistry.device = UserDevice(
                idUSer = idUser,
                androidPushToken = token,
                dataUltimoAccesso = null
            )
        } else {
            DeviceRegistry.device?.androidPushToken = token
            DeviceRegistry.device?.huaweiPushToken = null
        }

        // Uses the "notificationsActive" preference, and treats push notifications as enabled when
        // it has never been stored.
        DeviceRegistry.device!!.notifichePush =prefs.getBoolean("notificationsActive", true)

        val userDevices = UserHelper.getUser()!!.devices
        // A null device list counts as not containing the device, so the create call is made.
        if (userDevices?.contains(DeviceRegistry.device!!) != true) {
            CommsHelper.client.setUserDeviceData(DeviceRegistry.device!!).enqueue(object : Callback<UserDevice> {
                override fun onFailure(call: Call<UserDevice>, t: Throwable) {
                    t.printStackTrace()
                    Toast.makeText(OIApplication.context, t.message ?: t.toString(), Toast.LENGTH_LONG).show()
                    callback(null, ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
                }

                override fun onResponse(call: Call<UserDevice>, response: Response<UserDevice>) {
                    if(response.code() == HttpURLConnection.HTTP_OK) {
                        // callback runs before device is replaced by the server's copy.
                        callback(response.body(), null)
                        device = response.body()
                        Log.i(tag, "Device registration successful!!!")
                        // The returned device is added to the user's list, which is created if
                        // null. A later registerDevice call can then find it there and take the
                        // update path.
                        if (UserHelper.getUser()!!.devices?.contains(response.body()) != true) {
                            if (UserHelper.getUser()?.devices == null) {
                                UserHelper.getUser()?.devices = arrayListOf()
                            }
                            response.body()?.also { UserHelper.getUser()?.devices?.add(it) }
                        }

                    } else {
                        val resp = ResponseError.newInstance(response)
                        callback(null, resp)
                        Log.w(tag, resp.toFullErrorString())
                    }
                }

            })
        } else {
            // Errors on this path are also shown as a short toast before being passed on.
            updateDevice { success, responseError ->
                if (responseError != null) {
                    Toast.makeText(OIApplication.context, responseError.toString(), Toast.LENGTH_SHORT).show()
                    callback(null, responseError)
                } else {
                    DeviceRegistry.device = device
                    Log.i(tag, "Device update successful!!!")
                    callback(device, null)
                }
            }

        }

    }

    /**
     * Sends the current device to the update endpoint. device must be non-null, or the !! throws
     * before any request is made. Only HTTP 200 counts as success. Any other code or a network
     * failure gives false plus a ResponseError, and a network failure also shows a toast.
     */
    fun updateDevice(
        callback: (success: Boolean, responseError: ResponseError?) -> Unit
    ) {
        CommsHelper.client.updateUserDeviceData(DeviceRegistry.device!!).enqueue(object : Callback<ResponseBody> {
            override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                t.printStackTrace()
                Toast.makeText(OIApplication.context, t.message ?: t.toString(), Toast.LENGTH_LONG).show()
                callback(false, ResponseError(ResponseError.GENERIC_ERROR_CODE, t.message ?: t.toString()))
            }

            override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                if(response.code() == HttpURLConnection.HTTP_OK) {
                    callback(true, null)
                    Log.i(tag, "Device update successful!!!")
                } else {
                    val resp = ResponseError.newInstance(response)
                    callback(false, resp)
                    Log.w(tag, resp.toFullErrorString())
                }
            }

        })
    }
}
