/*
 * Checks Google Play for a newer version of the app and, if one exists, starts Play's update flow
 * for the given activity. checkForUpdate requests update info asynchronously. onUpdateInfo chooses
 * an immediate or flexible flow from the caller's flag and what Play allows, and startUpdateFlow
 * launches it with REQUEST_CODE. The callback runs only when setting up the request throws. The
 * success and failure listeners log and never call it.
 */
package app.helpers

import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import com.google.android.play.core.appupdate.AppUpdateInfo
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.UpdateAvailability
import com.elmebex.astegiudiziarie.OIApplication

class UpdateChecker {
    companion object {
        val TAG = UpdateChecker::class.java.simpleName
        /**
         * The activity receives the update flow's result in its activity-result handling under
         * this code.
         */
        val REQUEST_CODE = 3746
        fun checkForUpdate(immediate:Boolean, activity: AppCompatActivity, callback: (InAppUpdate.UpdateAvailability) -> Unit) {
            try {
                val updateManager = AppUpdateManagerFactory.create(OIApplication.context)
                val updateTask = updateManager.getAppUpdateInfo()
                // Both listeners run later, on the task's completion thread, outside this try
                // block.
                updateTask.addOnSuccessListener { updateInfo -> onUpdateInfo(immediate, updateManager, activity, updateInfo) }
                    .addOnFailureListener {exception -> logException(exception) }
            } catch (e: Exception) {
                e.printStackTrace()
                callback(InAppUpdate.UpdateAvailability.NOT_AVAILABLE)
            }
        }

        private fun onUpdateInfo(
            immediate: Boolean,
            updateManager: AppUpdateManager,
            activity: AppCompatActivity,
            updateInfo: AppUpdateInfo
        ) {
            // Example: with immediate true, the flow starts only if Play allows IMMEDIATE. With
            // immediate false, it starts only if Play allows FLEXIBLE. In any other case nothing
            // starts and only a log line is written.
            if (updateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                Log.i(TAG, "Update manager: update available")
                if (immediate) {
                    if (updateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                        Log.i(TAG, "Update manager: IMMEDIATE Update is available")
                        if (immediate) {
                            Log.i(TAG, "Update manager: Requested IMMEDIATE, starting flow")
                            startUpdateFlow(updateManager, updateInfo, activity, AppUpdateType.IMMEDIATE)
                        } else if (!immediate) {
                            Log.i(TAG, "Update manager: IMMEDIATE not requested, starting FLEXIBLE flow")
                            startUpdateFlow(updateManager, updateInfo, activity, AppUpdateType.FLEXIBLE)
                        }
                    }
                } else {
                    // Reached whenever immediate is false, whether or not IMMEDIATE is allowed.
                    Log.i(TAG, "Update manager: IMMEDIATE not available")
                    if (updateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                        Log.i(TAG, "Update manager: starting FLEXIBLE flow")
                        startUpdateFlow(updateManager, updateInfo, activity, AppUpdateType.FLEXIBLE)
                    } else {
                        Log.i(TAG, "Update manager: immediate not requested and FLEXIBLE not available. Can't start FLEXIBLE flow")
                    }
                }

            } else {
                // Also reached when an update is already in progress or the state is unknown, not
                // only when none exists.
                Log.w(TAG, "Update manager: current version is " + updateInfo.availableVersionCode() + ". No update available @ the moment")
            }
        }

        private fun logException(exception: Exception) {
            exception.printStackTrace()
        }

        /**
         * updateType is an AppUpdateType value.
         */
        private fun startUpdateFlow(
            updateManager: AppUpdateManager,
            updateInfo: AppUpdateInfo,
            activity: AppCompatActivity,
            updateType: Int) {
            // Hands control to Play's update UI on top of activity. The outcome comes back to that
            // activity with REQUEST_CODE.
            updateManager.startUpdateFlowForResult(
                updateInfo,
                updateType,
                activity,
                REQUEST_CODE
            )
        }
    }
}
