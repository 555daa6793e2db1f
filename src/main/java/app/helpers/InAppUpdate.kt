/*
 * Offers a simple available/not-available result and passes update checks straight to
 * UpdateChecker with the same flag, activity and callback.
 */
package app.helpers

import androidx.appcompat.app.AppCompatActivity

class InAppUpdate {
    enum class UpdateAvailability {
        AVAILABLE,
        NOT_AVAILABLE
    }

    companion object {
        fun checkForUpdate(immediate : Boolean, activity: AppCompatActivity, callback: (UpdateAvailability) -> Unit) {
            UpdateChecker.checkForUpdate(immediate, activity, callback)
        }
    }
}
