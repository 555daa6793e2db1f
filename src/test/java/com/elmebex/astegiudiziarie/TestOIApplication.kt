package com.elmebex.astegiudiziarie

import android.os.Looper
import org.robolectric.Shadows.shadowOf
import com.elmebex.astegiudiziarie.comms.helper.PriceHelper
import com.elmebex.astegiudiziarie.comms.helper.TipologiaBeneHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.UserLogin
import stubserver.StubServer
import java.time.Duration

/**
 * Robolectric runs this in place of OIApplication (its name is "Test" + the manifest's class): the
 * app starts as the host starts it, with the stub server up and the server setting pointing at it.
 */
class TestOIApplication : OIApplication() {
    override fun onCreate() {
        System.setProperty("astegiudiziarie.server", server.url())
        // Retrofit picks its platform from the VM's name once: on Android it answers on the main
        // thread, as the app's callbacks expect. The JVM under Robolectric is not named so.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform")
        System.setProperty("java.vm.name", vm)
        // The app keeps some system services in objects made once per process; in one JVM these
        // are the first test's, kept alive here as the process would keep them.
        services += getSystemService(NOTIFICATION_SERVICE)
        super.onCreate()
    }

    companion object {
        val server: StubServer by lazy { StubServer.start(0) }
        private val services = mutableListOf<Any>()

        /** What LauncherActivity loads before it opens any screen: typologies and price steps. */
        fun preload() {
            var loaded = 0
            PriceHelper.retrieveSliderValues { loaded++ }
            Thread { TipologiaBeneHelper.retrieveTipologieBene { loaded++ } }.start()
            awaitUntil { loaded == 2 }
        }

        /** Logs in through UserHelper, as the login screen does, and waits for the user's data. */
        fun login(username: String = "mario.rossi", password: String = "Password1!") {
            var answer: UserHelper.LOGIN_RESPONSE? = null
            UserHelper.login(UserLogin(username, password)) { r, _ -> answer = r }
            awaitUntil { answer != null && UserHelper.user?.userInfo != null }
            check(answer == UserHelper.LOGIN_RESPONSE.Ok) { "login: $answer" }
        }

        /**
         * Runs the main looper, its clock going on as the real one does, until the condition holds
         * (network answers and delayed steps arrive meanwhile).
         */
        fun awaitUntil(seconds: Long = 10, condition: () -> Boolean) {
            val end = System.currentTimeMillis() + seconds * 1000
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
                if (condition()) return
                check(System.currentTimeMillis() < end) { "condition not met in ${seconds}s" }
                Thread.sleep(20)
            }
        }
    }
}
