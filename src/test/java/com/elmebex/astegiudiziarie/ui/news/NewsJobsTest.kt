/*
 * Tests of the news screen. The first test checks that MainActivity opens NewsList with the news
 * dated after the day stored under the news date key, and that a second start on the same day
 * opens nothing. It waits for MainActivity to start NewsList, then builds NewsList from that same
 * intent, so the news reaches the list through its extras. Showing the news moves the stored day
 * to today. The second test starts NewsList from a hand-built intent and checks the action bar and
 * the list divider across a stop and restart.
 */
package com.elmebex.astegiudiziarie.ui.news

import android.content.Intent
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.preload
import com.elmebex.astegiudiziarie.comms.model.News
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import constants.ExtraKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.LocalDate

@RunWith(RobolectricTestRunner::class)
class NewsJobsTest {

    @Test
    fun mainActivityOpensTheNewsSinceTheLastDayShown() {
        preload()
        val app = RuntimeEnvironment.getApplication()
        // Five days back: news dated after that day is shown, and older news is not.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putString(ExtraKeys.newsDateKey(), LocalDate.now().minusDays(5).toString()).apply()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()

        var opened: Intent? = null
        // Other activities may start first, so starts are read one at a time until NewsList
        // appears; the others are dropped from the queue.
        awaitUntil { shadowOf(app).nextStartedActivity?.takeIf { it.component?.className == NewsList::class.java.name }?.also { opened = it } != null }
        // Built from the captured intent, so the screen gets exactly the news list that
        // MainActivity passed.
        val news = Robolectric.buildActivity(NewsList::class.java, opened).setup().get()
        awaitUntil { Screens.texts(news.window.decorView).contains("Manutenzione programmata") }
        val shown = Screens.texts(news.window.decorView)
        assertTrue(shown.containsAll(listOf("Nuove aste telematiche",
            "Il servizio potrebbe non essere raggiungibile domenica dalle 2 alle 4.")))
        assertFalse(shown.contains("Nuove categorie")) // older than the last day shown
        assertFalse(shown.contains("Bozza interna")) // not visible
        // Showing the news stores today's date, which is what keeps a second start on the same day
        // quiet.
        assertTrue(LocalDate.now().toString() == PreferenceManager.getDefaultSharedPreferences(app).getString(ExtraKeys.newsDateKey(), null))
        main.pause().stop().destroy() // its search tab watches shared search state

        // Another start on the same day opens no news.
        val again = Robolectric.buildActivity(MainActivity::class.java).setup()
        var newsAgain = false
        // This wait of 2 is expected to run out, and runCatching absorbs that. generateSequence
        // drains every queued start, so any NewsList start among them sets newsAgain.
        runCatching { awaitUntil(2) { generateSequence { shadowOf(app).nextStartedActivity }.any { it.component?.className == NewsList::class.java.name }.also { newsAgain = it } } }
        assertFalse(newsAgain)
        again.pause().stop().destroy()
    }

    @Test
    fun theListHasItsBarAndKeepsOneDividerWhenTheUserComesBack() {
        val app = RuntimeEnvironment.getApplication()
        // One visible news item dated today at 9:30, built by hand so the screen runs on its
        // extras alone.
        val opened = Intent(app, NewsList::class.java).putParcelableArrayListExtra(ExtraKeys.newsKey(),
            arrayListOf(News("Nuove aste telematiche", "Da oggi anche per i beni mobili.", LocalDate.now().toString() + "T9:30:0", true)))
        val screen = Robolectric.buildActivity(NewsList::class.java, opened).setup()
        assertNotNull(screen.get().supportActionBar)
        // The user goes to another app and comes back.
        screen.pause().stop().restart().start().resume()
        // If each return to the screen added the divider again, the count here would be 2.
        assertEquals(1, screen.get().findViewById<RecyclerView>(R.id.recycler_view).itemDecorationCount)
        screen.pause().stop().destroy()
    }
}
