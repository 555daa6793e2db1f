/*
 * Drives MainActivity's favourites tab against the stub server: the list and its count, the single
 * login row shown when nobody is logged in or there are no favourites, opening and deleting a
 * favourite, the ordering choice and the push switch. Each test starts with no user and no device,
 * then either logs in login()'s account, which shows three favourites, or signs up a fresh account
 * through TestUsers when it changes what the server stores. openTab is the shared way in: it
 * refuses the location permission the search tab asks for, switches tab and waits for
 * FavoritesAdapter to draw the expected rows.
 */
package com.elmebex.astegiudiziarie.ui.followedauctions

import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Looper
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
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.AstaPreferita
import com.elmebex.astegiudiziarie.comms.model.Order
import com.elmebex.astegiudiziarie.comms.model.User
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

/** The favourites tab, reached from MainActivity's bottom navigation. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FollowedAuctionsJobsTest {

    /**
     * UserHelper and DeviceRegistry keep the user and device between tests, so both are cleared
     * first; preload then runs before any screen opens.
     */
    @Before
    fun start() {
        UserHelper.user = null
        DeviceRegistry.device = null
        TestOIApplication.preload()
    }

    /**
     * Set by openTab; text and the tests read the activity from here, so openTab must run first.
     */
    private lateinit var main: MainActivity

    /** Opens MainActivity and taps the favourites tab, waiting until the list has [rows] rows drawn. */
    private fun openTab(rows: Int): RecyclerView {
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The user answers (no) the location question the start screen (the search tab) asks.
        val asked = shadowOf(main).lastRequestedPermission
        // Every permission asked is answered PERMISSION_DENIED, one entry per requested
        // permission, so the start screen goes on without location.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            IntArray(asked.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.navigation_followed_auctions
        // Waits for the id to resolve to a list backed by FavoritesAdapter, not just any
        // recycler_view.
        awaitUntil { main.findViewById<RecyclerView>(R.id.recycler_view)?.adapter is app.adapter.FavoritesAdapter }
        val list = main.findViewById<RecyclerView>(R.id.recycler_view)
        // The row count alone is not enough: the rows must also be laid out and carry text before
        // the tests read children. openTab(1), for example, waits for the single login row, or the
        // one row shown with no favourites.
        awaitUntil { list.adapter!!.itemCount == rows && list.childCount > 0 && Screens.texts(list).isNotEmpty() }
        return list
    }

    private fun text(id: Int) = main.findViewById<TextView>(id).text.toString()

    @Test
    fun listShowsTheFavouritesWithTheirPreviewsAndCount() {
        TestOIApplication.login()
        val list = openTab(3)
        Screens.show(main, "favourites")
        // The count label is the number, a space and the plural string, so three favourites read
        // "3 " plus favorite_auctions.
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
        // MainActivity may also have opened the news meanwhile.
        val signup = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component!!.className == UserHostActivity::class.java.name }
        // The intent must carry the signup extra set to true; a missing extra reads as false.
        assertTrue(signup.getBooleanExtra(PreferenceKeys.ExtraKeys.signupKey(), false))

        TestUsers.signUpAndLogin()
        list = openTab(1)
        // Logged in with no favourites, the single row has no login button and the count shows
        // no_favorite_auctions.
        assertEquals(null, list.getChildAt(0).findViewById<Button>(R.id.button_login))
        assertEquals(main.getString(R.string.no_favorite_auctions), text(R.id.results_count))
    }

    @Test
    fun aUserKeptWithoutLoginGetsOneLoginRow() {
        // A user with two favourites set directly, without a login, still gets one login row
        // rather than two favourite rows.
        UserHelper.user = User(astePreferite = listOf(AstaPreferita(idAsta = 5001), AstaPreferita(idAsta = 5002)))
        val list = openTab(1)
        assertTrue(list.getChildAt(0).findViewById<Button>(R.id.button_login).text.isNotBlank())
    }

    @Test
    fun aRowBoundAgainBeforeItsPreviewArrivesShowsOnlyItsNewFavourite() {
        TestUsers.signUpAndLogin(favouriteLots = listOf(1001, 1002))
        val list = openTab(2)
        val (first, second) = UserHelper.user!!.astePreferite!!
        // With the preview cleared, binding row 0 has to fetch it again, and that answer arrives
        // after the same holder is bound to row 1.
        first.miniPreview = null
        // One row bound to the first favourite, whose preview is still to come, then to the second.
        val adapter = list.adapter!!
        val holder = adapter.createViewHolder(list, adapter.getItemViewType(0))
        adapter.onBindViewHolder(holder, 0)
        adapter.onBindViewHolder(holder, 1)
        awaitUntil { first.miniPreview != null }
        // The late preview of the first favourite must not overwrite the holder, which by then
        // shows the second favourite's address.
        assertEquals(second.miniPreview!!.indirizzo, holder.itemView.findViewById<TextView>(R.id.address).text.toString())
    }

    @Test
    fun openingAFavouriteShowsItsDetail() {
        TestOIApplication.login()
        val list = openTab(3)
        val first = UserHelper.user!!.astePreferite!![0]
        list.getChildAt(0).performClick()
        val nav = main.findNavController(R.id.nav_host_fragment)
        // The detail loads asynchronously; once its destination is reached, the loaded scheda must
        // be the tapped favourite.
        awaitUntil { nav.currentDestination?.id == R.id.detailFragment }
        assertEquals(first.idAsta, SchedaDettaglioModel.getScheda()!!.lotto!!.idAsta)
    }

    @Test
    fun removingAFavouriteAsksFirstThenDeletesItEverywhere() {
        val user = TestUsers.signUpAndLogin(favouriteLots = listOf(1001, 1002))
        val list = openTab(2)
        val removed = UserHelper.user!!.astePreferite!![0].idAstaPreferita

        list.getChildAt(0).findViewById<ImageButton>(R.id.buttonDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(2, server.favourites(user).size)

        list.getChildAt(0).findViewById<ImageButton>(R.id.buttonDelete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        awaitUntil { list.adapter!!.itemCount == 1 }
        // Exactly one favourite is left on the server and it is not the removed id, so the delete
        // hit the tapped row.
        assertEquals(listOf(false), server.favourites(user).map { it.get("idAstaPreferita").asLong == removed })
        // Singular now: one favourite reads "1 " plus asta_preferita.
        assertEquals("1 " + main.getString(R.string.asta_preferita), text(R.id.results_count))
    }

    @Test
    fun orderingChosenIsSavedOnTheServerAndShownOnTheButton() {
        val user = TestUsers.signUpAndLogin(favouriteLots = listOf(1001, 1002))
        openTab(2)
        main.findViewById<Button>(R.id.button_ordinamento).performClick()
        // Started activities are popped until the ordering choice; its request is kept so the
        // result can be handed back to main.
        val request = generateSequence { shadowOf(main).nextStartedActivityForResult }
            .first { it.intent.component!!.className == OrderingChoiceActivity::class.java.name }
        val ordering = Robolectric.buildActivity(OrderingChoiceActivity::class.java, request.intent).setup().get()
        val rows = ordering.findViewById<RecyclerView>(R.id.recycler_view)
        // One row per ordering offered for favourites, so the list is fully drawn before the tap.
        awaitUntil { rows.childCount == Order.orderingValuesForFavoriteAuctions.size }
        (0 until rows.childCount).map { rows.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.label).text == Order.COMUNE_A_Z.message }.performClick()
        assertTrue(ordering.isFinishing)

        // Robolectric does not deliver results by itself; the ordering's result code and intent
        // are handed to main as onActivityResult would get them.
        shadowOf(main).receiveResult(request.intent, shadowOf(ordering).resultCode, shadowOf(ordering).resultIntent)
        awaitUntil { text(R.id.button_ordinamento) == Order.COMUNE_A_Z.message }
        // The choice lands in the account's userInfo as idOrdinamentoPreferiti, so it is kept on
        // the server and not only on the button.
        assertEquals(Order.COMUNE_A_Z.id, server.account(user).getAsJsonObject("userInfo").get("idOrdinamentoPreferiti").asInt)
    }

    @Test
    fun leavingTheTabBeforeTheUserInfoArrivesIsHarmless() {
        TestOIApplication.login()
        openTab(3)
        // The ActivityController behind the shadow is read by reflection so the lifecycle of this
        // same activity can be driven.
        val screen = ReflectionHelpers.getField<ActivityController<*>>(shadowOf(main), "controller")
        // Back to the app on this tab, whose start asks for the user's data, the user leaves it before the server answers.
        screen.pause().stop().restart()
        // Start and the tab switch both run inside synchronized(server), the window in which the
        // comment above has the user leave before the server answers.
        synchronized(server) {
            screen.start()
            main.findViewById<BottomNavigationView>(R.id.bottom_nav_view).selectedItemId = R.id.navigation_search
        }
        screen.resume()
        // A fixed 1500 ms wait lets any late answer land; the test then needs the app still on the
        // search tab.
        val settled = System.currentTimeMillis() + 1500
        awaitUntil { System.currentTimeMillis() > settled }
        assertEquals(R.id.navigation_search, main.findNavController(R.id.nav_host_fragment).currentDestination?.id)
    }

    @Test
    fun pushSwitchTurnsThisDeviceOnAndOffAndRevertsOnFailure() {
        // The token the messaging service stores; the login then registers this device with it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
            .putString(PreferenceKeys.pushToken.key, "push-token-${System.nanoTime()}").apply()
        val user = TestUsers.signUpAndLogin()
        awaitUntil { DeviceRegistry.device?.idUserDevice != null }
        openTab(1)
        val push = main.findViewById<Switch>(R.id.switch_push)
        // The device just registered starts with push on.
        assertTrue(push.isChecked)

        push.performClick()
        // The switch is disabled while the update runs, so enabled again means the server
        // answered.
        awaitUntil { push.isEnabled }
        assertFalse(server.devices(user).single().get("notifichePush").asBoolean)

        // A device the server does not know: the update fails.
        DeviceRegistry.device = UserDevice(idUserDevice = -1, androidPushToken = "unknown", notifichePush = false,
            identifierForVendor = "unknown")
        push.performClick()
        awaitUntil { push.isEnabled }
        // The extra second lets the revert after the failure settle before the checks.
        val settled = System.currentTimeMillis() + 1000
        awaitUntil { System.currentTimeMillis() > settled }
        // After the failure the switch and the kept device are back off, one toast reported it,
        // and the server's real device stays off.
        assertFalse(push.isChecked)
        assertFalse(DeviceRegistry.device!!.notifichePush)
        assertEquals(1, ShadowToast.shownToastCount())
        assertFalse(server.devices(user).single().get("notifichePush").asBoolean)
    }
}
