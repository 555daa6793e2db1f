/*
 * Loads the civil-status list from the server with a blocking call the first time civilStatuses is
 * read, then keeps it for the life of the process. A reply other than HTTP 200 is logged, shown as
 * a toast and turned into an empty array.
 */
package app.helpers

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.widget.Toast
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.comms.CommsHelper
import com.elmebex.astegiudiziarie.comms.model.IdAndDescription
import com.elmebex.astegiudiziarie.comms.model.ResponseError
import java.net.HttpURLConnection

object CivilStatusHelper {
    val tag = this.javaClass.simpleName

    @JvmName("civilStatusList") fun getCivilStatuses() = civilStatuses
    val civilStatuses: Array<IdAndDescription> by lazy {
        // execute() blocks the calling thread until the reply or an exception arrives.
        val result = CommsHelper.client.getStatiCivili().execute()
        when (result.code()) {
            HttpURLConnection.HTTP_OK -> result.body()!!
            else -> {
                val error = ResponseError.newInstance(result)
                Log.d(tag, error.toFullErrorString())
                // The read is on a background thread, which has no looper, so the toast is shown
                // on the main one.
                Handler(Looper.getMainLooper()).post {
                    Toast.makeText(OIApplication.context, error.toFullErrorString(), Toast.LENGTH_LONG).show()
                }
                // lazy stores this empty array like any other result, so later reads return it and
                // do not ask the server again.
                arrayOf()
            }
        }
    }

}
