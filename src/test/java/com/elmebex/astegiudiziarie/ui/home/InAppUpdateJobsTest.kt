package com.elmebex.astegiudiziarie.ui.home

import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.preload
import com.google.android.play.core.install.model.InstallErrorCode
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * MainActivity's resume asks Play Core for an update. The Play Store is not here, so Play Core
 * answers that its API is not available, and no update flow starts.
 */
@RunWith(RobolectricTestRunner::class)
class InAppUpdateJobsTest {

    @Test
    fun resumeAsksPlayCoreForAnUpdate() {
        preload()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        val answer = "AppUpdateService : onError(${InstallErrorCode.ERROR_API_NOT_AVAILABLE})"
        awaitUntil { ShadowLog.getLogsForTag("PlayCore").any { it.msg.endsWith(answer) } }

        // Every resume asks again.
        main.pause().resume()
        awaitUntil { ShadowLog.getLogsForTag("PlayCore").count { it.msg.endsWith(answer) } == 2 }
        assertTrue(main.get().lifecycle.currentState.isAtLeast(androidx.lifecycle.Lifecycle.State.RESUMED))
    }
}
