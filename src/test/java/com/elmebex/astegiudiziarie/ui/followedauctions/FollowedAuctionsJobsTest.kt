package com.elmebex.astegiudiziarie.ui.followedauctions

import android.app.Activity
import android.content.DialogInterface
import android.widget.Button
import android.widget.ImageButton
import android.widget.Switch
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.navigation.findNavController
import androidx.preference.PreferenceManager
import androidx.recyclerview.widget.RecyclerView
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.Screens
import com.elmebex.astegiudiziarie.TestOIApplication
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.awaitUntil
import com.elmebex.astegiudiziarie.TestOIApplication.Companion.server
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.UserDevice
import com.elmebex.astegiudiziarie.ui.TestUsers
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import com.elmebex.astegiudiziarie.ui.user.UserHostActivity
import com.elmebex.astegiudiziarie.ui.zoom.OrderingChoiceActivity
import app.helpers.DeviceRegistry
import com.google.android.material.bottomnavigation.BottomNavigationView
import constants.PreferenceKeys
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

/** The favourites tab, reached from MainActivity's bottom navigation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FollowedAuctionsJobsTest {

    @Before
    fun start() {
        UserHelper.user = null
        DeviceRegistry.device = null
        TestOIApplication.preload()
    }

    private lateinit var main: MainActivity

    /** Opens MainActivity and taps the favourites tab, waiting until the list has [rows] rows drawn. */
    private fun openTab(rows: Int): RecyclerView {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.navigation_followed_auctions
        awaitUntil { main.findViewById<RecyclerView>(R.id.recycler_view)?.adapter is app.adapter.FavoritesAdapter }
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        awaitUntil { list.adapter!!.itemCount == rows && list.childCount > 0 && Screens.texts(list).isNotEmpty() }
        return list
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsTheFavouritesWithTheirPreviewsAndCount() {
        TestOIApplication.login()
        val list = openTab(3)
        Screens.show(main, "favourites")
        assertEquals("3 " + main.getString(R.string.favorite_auctions), text(R.id.results_count))
        val preview = list.getChildAt(0)
        assertTrue(preview.findViewById<TextView>(R.id.throughfare).text.isNotBlank())
        assertTrue(preview.findViewById<TextView>(R.id.price).text.isNotBlank())
    }

    @Test
    fun loggedOutOrEmptyShowsTheLoginAndSignupRow() {
        var list = openTab(1)
        val row = list.getChildAt(0)
        assertTrue(row.findViewById<Button>(R.id.button_login).text.isNotBlank())
        row.findViewById<Button>(R.id.button_register).performClick()
        val signup = shadowOf(main).nextStartedActivity
        assertEquals(UserHostActivity::class.java.name, signup.component!!.className)
        assertTrue(signup.getBooleanExtra(PreferenceKeys.ExtraKeys.signupKey(), false))

        TestUsers.signUpAndLogin()
        list = openTab(1)
        assertEquals(null, list.getChildAt(0).findViewById<Button>(R.id.button_login))
        assertEquals(main.getString(R.string.no_favorite_auctions), text(R.id.results_count))
    }
}
