/*
 * Splash screen that forces light mode, locks portrait when DeviceProperties.isTablet returns
 * false, hides the status bar and shows a version label. Each time it resumes it checks
 * connectivity: when offline it shows a blocking dialog to retry or close, otherwise it loads data
 * in a chain. The chain fetches the property types on a background thread, then the slider values,
 * then reads the onboarding flag. After a fixed delay it opens the main screen or onboarding and
 * finishes itself.
 */
package com.elmebex.astegiudiziarie.ui.launcher

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.WindowInsets
import android.view.WindowManager
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.preference.PreferenceManager
import app.network.BackgroundExecutor
import app.network.NetworkMonitor
import app.network.VersionFormatter
import com.google.android.gms.common.util.DeviceProperties
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.PriceHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import com.elmebex.astegiudiziarie.ui.onboarding.OnBoardingHostActivity

open class LauncherActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // MODE_NIGHT_NO is AppCompat's process-wide default, so the light theme also holds for
        // every activity started after this one.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)

        // Portrait is locked only when DeviceProperties.isTablet returns false.
        if (!DeviceProperties.isTablet(resources)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_launcher)
        // The insets controller exists only from API 30 (R); older versions fall back to the
        // fullscreen window flag.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R) {
            window.insetsController?.hide(
                WindowInsets.Type.statusBars()
            )
        } else {
            window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
            )
        }
        val currentVersion = findViewById<TextView>(R.id.current_version)

        val versionFormat = getString(R.string.app_version)
        // The app_version string is passed to VersionFormatter as a format, and its result becomes
        // the visible label.
        currentVersion.text = VersionFormatter.formatVersion(this, versionFormat)
    }

    override fun onResume() {
        super.onResume()

        val networkMonitor = NetworkMonitor.instance
        // A false result from refreshState counts as offline; because the dialog is not
        // cancelable, only its two buttons can close it.
        if (networkMonitor.refreshState().not()) {
            AlertDialog.Builder(this)
                .setTitle(getString(R.string.ag_missing_connection))
                .setMessage(getString(R.string.errore_di_connessione))
                .setPositiveButton(getString(R.string.ritenta)) { dialog, _ ->
                    dialog.dismiss()
                    // Retry calls onResume directly, so the check runs again: still offline brings
                    // a new dialog, and online goes on to loadTipologie.
                    onResume()
                }
                .setNegativeButton(getString(R.string.close)) { _, _ ->
                    finishAndRemoveTask()
                }
                .setCancelable(false)
                .show()
        } else {
            loadTipologie()
        }
    }

    /**
     * A null type list shows the fatal error dialog on the UI thread, and the slider values are
     * requested only after a non-null list. Nothing from the slider call is inspected before the
     * onboarding flag is read and navigation is posted to the UI thread.
     */
    private fun loadTipologie() {
        BackgroundExecutor.runInBackground {
            TipologiaBeneHelper.retrieveTipologieBene {
                if (it == null) {
                    runOnUiThread {
                        showConnectionError(this, this)
                    }
                } else {
                    PriceHelper.retrieveSliderValues{
                        val defaultSharedPreferences =
                            PreferenceManager.getDefaultSharedPreferences(this)
                        // The false default sends any install whose flag was never written to
                        // onboarding.
                        val onBoardingVisited =
                            defaultSharedPreferences.getBoolean(
                                "onboardingVisited", false
                            )
                        runOnUiThread {
                            scheduleNavigation(onBoardingVisited, this)
                        }
                    }
                }
            }
        }
    }

    /**
     * Both parameters receive the same activity from loadTipologie; the only button closes the
     * whole task, so a failed type load ends the app.
     */
    private fun showConnectionError(activity: Activity, launcher: LauncherActivity) {
        AlertDialog.Builder(activity)
            .setTitle("Il server di Fabrikam non può essere raggiunto. Controlla la tua connessione e riprova")
            .setMessage(getString(R.string.application_will_be_closed))
            .setPositiveButton(getString(R.string.close)) { _, _ ->
                launcher.finishAndRemoveTask()
            }
            .setCancelable(false)
            .show()
    }

    private fun scheduleNavigation(onBoardingVisited: Boolean, activity: Activity) {
        // The delay starts only after loading ends, so the splash lasts the load time plus 2000
        // ms, e.g. 800 ms of loading gives 2.8 s.
        Handler(Looper.getMainLooper()).postDelayed({
            if (onBoardingVisited) {
                val main = Intent(activity, MainActivity::class.java)
                // Only this path copies the launcher's intent extras, so extras reach MainActivity
                // but not onboarding.
                main.putExtras(activity.intent)
                activity.startActivity(main)
            } else {
                activity.startActivity(
                    Intent(activity, OnBoardingHostActivity::class.java)
                )
            }
            // Finishing takes the splash off the back stack, so Back from the next screen does not
            // return here.
            activity.finish()

        }, 2000)
    }
}
