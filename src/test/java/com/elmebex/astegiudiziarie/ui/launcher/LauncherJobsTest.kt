/*
 * Robolectric tests of the launcher screen's start-up paths. They cover a first start that
 * restores a stored login and loads the lookup lists, a later start that passes launch extras on
 * to the main screen, the offline dialog with retry and close, and the closing dialog after a
 * failed preload. Each test drives LauncherActivity through Robolectric's activity controller. It
 * then checks which activity was started, through the application shadow, and which AlertDialog is
 * showing, through ShadowDialog. The helper singletons are global, so tests clear the fields they
 * assert on before they start the app or the launcher.
 */
package com.elmebex.astegiudiziarie.ui.launcher

import android.app.NotificationManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.comms.helper.ModalitaVenditaHelper
import com.elmebex.astegiudiziarie.comms.helper.NumeroPubblicazioneHelper
import com.elmebex.astegiudiziarie.comms.helper.PriceHelper
import com.elmebex.astegiudiziarie.comms.helper.TipoVenditaHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaProceduraHelper
import com.elmebex.astegiudiziarie.comms.helper.TribunaleHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import com.elmebex.astegiudiziarie.ui.onboarding.OnBoardingHostActivity
import constants.PreferenceKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class LauncherJobsTest {

    /**
     * One application serves the whole test, so every launcher built here queues its activity
     * starts on the same shadow that nextStarted reads.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = PreferenceManager.getDefaultSharedPreferences(app)

    /**
     * Calls awaitUntil with 20 until the application shadow has a started activity.
     * nextStartedActivity removes the intent it returns, so each call uses up one start, and two
     * calls in a row see two different starts.
     */
    private fun nextStarted(): Intent {
        var next: Intent? = null
        awaitUntil(20) { shadowOf(app).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /**
     * Only an AlertDialog that is still showing counts. A dialog that was dismissed is passed
     * over, so after a button click this returns the dialog shown next.
     */
    private fun latestDialog(): AlertDialog {
        var dialog: AlertDialog? = null
        awaitUntil(20) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }?.also { dialog = it } != null }
        return dialog!!
    }

    /**
     * Collects the visible texts of the whole dialog window by handing its decor view to
     * Screens.texts.
     */
    private fun texts(dialog: AlertDialog) = Screens.texts(dialog.window!!.decorView)

    @Test
    fun appStartLoadsListsRestoresLoginAndOpensOnboardingOnFirstStart() {
        // The app starts again with a stored login, as after an earlier session.
        UserHelper.user = null
        // Emptying these lists first means the isNotEmpty checks below prove that this onCreate
        // filled them, not an earlier test.
        TipoVenditaHelper.items = arrayOf()
        TribunaleHelper.items = arrayOf()
        // The stored login is a JSON object with username and password. The application's onCreate
        // is called by hand so its start-up runs again and reads it.
        prefs.edit().putString(PreferenceKeys.userKey(), """{"username":"mario.rossi","password":"Password1!"}""").commit()
        app.onCreate()
        // Waits until the user info has arrived and all six lookup lists are filled, because they
        // are not yet ready when onCreate returns.
        awaitUntil {
            UserHelper.user?.userInfo != null && TipoVenditaHelper.items.isNotEmpty() && TribunaleHelper.items.isNotEmpty() &&
                TipologiaProceduraHelper.items.isNotEmpty() && ModalitaVenditaHelper.items.isNotEmpty() &&
                NumeroPubblicazioneHelper.items.isNotEmpty()
        }
        assertEquals("mario.rossi", UserHelper.user!!.username)
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The notification channel is created during the same application start.
        assertNotNull(notifications.getNotificationChannel(PreferenceKeys.channelId))

        // The launcher loads the asset typologies and the price slider steps itself, so both are
        // cleared here and checked once it has started.
        TipologiaBeneHelper.immobili = arrayOf()
        PriceHelper.sliderValues = null
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        assertTrue(Screens.texts(launcher.window.decorView).contains("Versione 1.0 (1)"))
        assertEquals(null, launcher.supportActionBar)
        // No onboardingVisited flag is stored, so the launcher goes to the onboarding host rather
        // than MainActivity.
        assertEquals(OnBoardingHostActivity::class.java.name, nextStarted().component!!.className)
        assertTrue(TipologiaBeneHelper.immobili.isNotEmpty() && PriceHelper.sliderValues != null)
        assertTrue(launcher.isFinishing)
    }

    @Test
    fun afterOnboardingTheLauncherOpensMainWithTheLaunchExtras() {
        // This is the same flag that the onboarding tests read back after their final step, so
        // with it set the launcher skips onboarding.
        prefs.edit().putBoolean("onboardingVisited", true).commit()
        // A launch intent that carries an idLotto extra, which must be copied onto the
        // MainActivity intent.
        val push = Intent(app, LauncherActivity::class.java).putExtra("idLotto", "1001")
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java, push).setup().get()
        val main = nextStarted()
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("1001", main.getStringExtra("idLotto"))
        assertTrue(launcher.isFinishing) // back from the main screen leaves the app
    }

    @Test
    fun offlineOffersRetryAndClose() {
        // Removing every network from the shadow ConnectivityManager makes the launcher's
        // connectivity check fail before the preload.
        val connectivity = shadowOf(app.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
        connectivity.clearAllNetworks()
        Robolectric.buildActivity(LauncherActivity::class.java).setup()
        var dialog = latestDialog()
        assertTrue(texts(dialog).contains("Connessione assente"))

        // Still offline: retry shows the dialog again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        val again = latestDialog()
        // An identity check: the retry shows a new dialog instead of leaving the first one up.
        assertTrue(again !== dialog)

        // Back online: retry goes on to the preload and the next screen.
        connectivity.addNetwork(ShadowNetwork.newInstance(1), ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // Network 1 is now a connected Wi-Fi network, which is enough for the retry to pass the
        // check.
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(OnBoardingHostActivity::class.java.name, nextStarted().component!!.className)

        // Offline on another start: close ends the app.
        connectivity.clearAllNetworks()
        // This second launcher's dialog is the latest one, because the first launcher has already
        // moved on.
        val second = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        dialog = latestDialog()
        // The negative button is the close action, and finishing is awaited rather than checked at
        // once.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        awaitUntil { second.isFinishing }
    }

    @Test
    fun aFailedPreloadShowsTheClosingDialog() {
        // A stored token the HTTP client can't send makes every typology request throw, as an
        // unreachable server does: the preload gives null.
        prefs.edit().putString(PreferenceKeys.ExtraKeys.tokenKey(), "broken\ntoken").commit()
        // The network is still up here, so the dialog comes from the preload and not from the
        // connectivity check.
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        val dialog = latestDialog()
        assertTrue(texts(dialog).contains("L'applicazione verrà chiusa."))
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { launcher.isFinishing }
        // Closing starts no other screen: the failed preload never reaches onboarding or the main
        // screen.
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }
}
