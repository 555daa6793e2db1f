package com.elmebex.astegiudiziarie

import android.app.Activity
import android.content.Intent
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.ui.launcher.LauncherActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start (README: `mvn -q test -Dtest=AppStart`): the host's part and no more. The app starts
 * with its Application and the stub server, then LauncherActivity runs and each screen it opens is
 * started in turn; each one's texts are printed and its picture saved under target/screens.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    @Test
    fun start() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        val launcher = Robolectric.buildActivity(LauncherActivity::class.java).setup().get()
        Screens.show(launcher, "1-launcher")
        var next: Intent? = null
        awaitUntil(30) { app.nextStartedActivity?.also { next = it } != null }
        val screen = Class.forName(next!!.component!!.className).asSubclass(Activity::class.java)
        val opened = Robolectric.buildActivity(screen, next).setup().get()
        awaitUntil(30) { Screens.texts(opened.window.decorView).size > 1 }
        Screens.show(opened, "2-${screen.simpleName}")
    }
}
