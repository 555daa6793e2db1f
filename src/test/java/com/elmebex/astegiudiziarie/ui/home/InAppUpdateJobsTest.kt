package com.elmebex.astegiudiziarie.ui.home

import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.preload
import com.google.android.play.core.install.model.InstallErrorCode
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

/**
 * MainActivity's resume asks Play Core for an update. The Play Store is not here, so Play Core
 * answers that it is not found, and no update flow starts.
 */
@RunWith(RobolectricTestRunner::class)
class InAppUpdateJobsTest {

    @Test
    fun everyResumeAsksPlayCoreForAnUpdate() {
        preload()
        val answer = "AppUpdateService : onError(${InstallErrorCode.ERROR_PLAY_STORE_NOT_FOUND})"
        fun answers() = ShadowLog.getLogsForTag("PlayCore").count { it.msg.endsWith(answer) }

        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        awaitUntil { answers() == 1 }
        main.pause().resume()
        awaitUntil { answers() == 2 }
        main.pause().stop().destroy() // its search tab watches shared search state
    }
}
