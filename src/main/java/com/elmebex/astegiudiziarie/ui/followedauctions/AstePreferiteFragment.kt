/*
 * Shows the logged user's favourite auctions in a list or grid, with a result count, a sort button
 * and a push-notification switch. The adapter gets its tap, remove, login and signup actions from
 * the small handler classes beside it, each of which holds this fragment. After the view is
 * created, the header, controls and recycler are set up. Each start logs a screen view, shows the
 * notifications row only to logged users and refetches user info before redrawing. The sort choice
 * goes through OrderingChoiceActivity and comes back in onActivityResult, which saves it through
 * OrderSaveCallback.
 */
package com.elmebex.astegiudiziarie.ui.followedauctions

import android.app.Activity
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.adapter.FavoritesAdapter
import app.helpers.DeviceRegistry
import constants.PreferenceKeys
import com.google.android.gms.common.util.DeviceProperties
import com.google.firebase.analytics.FirebaseAnalytics
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.Order
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import com.elmebex.astegiudiziarie.ui.zoom.OrderingChoiceActivity

class AstePreferiteFragment : Fragment() {
    private val tag = AstePreferiteFragment::class.java.simpleName
    /**
     * Created on first use, so requireContext runs only once onStart first logs an event and the
     * fragment is attached.
     */
    val analytics by lazy { FirebaseAnalytics.getInstance(requireContext()) }
    /**
     * LoginLauncher and SignupLauncher pass this code when they start UserHostActivity;
     * onActivityResult here checks only the result code, never the request code.
     */
    internal val userHostRequestCode = 135
    /**
     * Built once, on its first access in setupRecycler (onViewCreated runs before onStart), and
     * then shared with RemoveAstaHandler, which notifies it of item changes.
     */
    val adapter by lazy {
        val activity = requireActivity()
        FavoritesAdapter(
            onSingleTap = AstaClickHandler(this),
            onRemoveTap = RemoveAstaHandler(this),
            onLogin = LoginLauncher(this),
            onSignup = SignupLauncher(this),
            onPushToggle = AstaToggleNoOp,
            activity = activity
        )
    }

    override fun onStart() {
        super.onStart()
        analytics.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW, bundleOf(
                FirebaseAnalytics.Param.SCREEN_NAME to "Ricerche salvate",
                FirebaseAnalytics.Param.SCREEN_CLASS to AstePreferiteFragment::class.java.simpleName
            )
        )
        // Uses requireView, which relies on onViewCreated having run before onStart.
        requireView().findViewById<LinearLayout>(R.id.layout_notifications).visibility =
            if (UserHelper.isUserLogged()) View.VISIBLE else View.GONE
        refreshUserInfo()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        updateHeader()
        setupViews()
        setupRecycler()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        setHasOptionsMenu(false)
        return inflater.inflate(R.layout.fragment_list_aste_preferite, container, false)
    }

    // Reads the push switch state; the value is not used further
    private fun readPushSwitch() {
        requireView().findViewById<Switch>(R.id.switch_push).isChecked
    }

    private fun setupViews() {
        // Without a user or user info, the button keeps its layout text, and the click listener
        // below is still attached.
        UserHelper.getUser()?.userInfo?.let { userInfo ->
            val order = Order.getById(userInfo.idOrdinamentoPreferiti)
            requireView().findViewById<AppCompatButton>(R.id.button_ordinamento).text = order.message
        }
        requireView().findViewById<AppCompatButton>(R.id.button_ordinamento).setOnClickListener { openOrdering() }
        // switch notifiche push
        requireView().findViewById<Switch>(R.id.switch_push).setChecked(DeviceRegistry.getDevice()?.notifichePush ?: false)
        readPushSwitch()
        requireView().findViewById<Switch>(R.id.switch_push).setOnCheckedChangeListener { button, isChecked ->
            // A change while disabled is the revert below, not the user's: it sends nothing.
            if (!button.isEnabled) return@setOnCheckedChangeListener
            try {
                // The cached device is changed first so that updateDevice sends the new value; the
                // error branch sets it back.
                DeviceRegistry.getDevice()?.notifichePush = isChecked
                // Disabling here also makes the revert in the error branch hit the guard above, so
                // a failed update does not send a second one.
                view?.findViewById<Switch>(R.id.switch_push)?.isEnabled = false
                DeviceRegistry.updateDevice { _, error ->
                    error?.let {
                        Toast.makeText(OIApplication.getAppContext(), it.toFullErrorString(), Toast.LENGTH_LONG).show()
                        // Restores both the cached flag and the switch. Setting isChecked fires
                        // the listener again, which returns early because the switch is still
                        // disabled.
                        DeviceRegistry.getDevice()?.notifichePush = !isChecked
                        view?.findViewById<Switch>(R.id.switch_push)?.isChecked = !isChecked
                    } ?: run {
                        readPushSwitch()
                    }
                    // Re-enabled after either outcome, so the user can toggle again.
                    view?.findViewById<Switch>(R.id.switch_push)?.isEnabled = true
                }
            } catch (e:Exception){
                // Only exceptions thrown while starting the update land here; errors reported to
                // the callback go through the branch above.
                Log.w(tag, e.message ?: "Errore generico")
            }
        }
    }

    internal fun updateHeader() {
        // Expects to be hosted by MainActivity, whose toolbar it reuses and retitles.
        val toolbar = (requireActivity() as MainActivity).findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.VISIBLE
        toolbar.title = getString(R.string.favorites)
        toolbar.findViewById<TextView>(R.id.title_tv)?.visibility = View.GONE
        // A missing user or list counts as 0 and shows the empty text. For example, a count of 3
        // gives "3 " followed by the plural string.
        val count = UserHelper.getUser()?.astePreferite?.size ?: 0
        val resultText = when (count) {
            0 -> getString(R.string.no_favorite_auctions)
            1 -> "%d %s".format(count, getString(R.string.asta_preferita))
            else -> "%d %s".format(count, getString(R.string.favorite_auctions))
        }
        requireView().findViewById<TextView>(R.id.results_count).text = resultText
    }

    private fun setupRecycler(){
        // When DeviceProperties.isTablet(resources) is true, a grid with 2 columns in portrait and 3 in
        // landscape; otherwise a single-column list.
        val layoutManager = if (DeviceProperties.isTablet(resources)){
            // On a tablet, for example, a landscape (or any non-portrait) orientation gives 3
            // columns.
            val itemsLine = if(resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 2 else 3
            GridLayoutManager(requireContext(), itemsLine)
        } else {
            LinearLayoutManager(OIApplication.getAppContext())
        }

        requireView().findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            this.layoutManager = layoutManager
            adapter = this@AstePreferiteFragment.adapter
        }
    }

    private fun refreshUserInfo() {
        // A logged-out user gets no sort row, and the count is hidden but still takes up space;
        // the adapter is redrawn with whatever it holds.
        if (!UserHelper.isUserLogged()) {
            requireView().findViewById<LinearLayout>(R.id.layout_ordinamento).visibility = View.GONE
            requireView().findViewById<TextView>(R.id.results_count).visibility = View.INVISIBLE
            adapter.notifyDataSetChanged()
            return
        }
        // On error the screen is left as it is, with no message.
        UserHelper.getUserInfo { response, error ->
            error?.let { return@getUserInfo }
            // The user left the screen meanwhile: its next start refreshes again.
            if (view == null) return@getUserInfo
            adapter.notifyDataSetChanged()
            val astePreferite = UserHelper.getUser()?.astePreferite
            // A null list leaves the controls untouched; only a known empty list hides them.
            if (astePreferite != null && astePreferite.isEmpty()) {
                requireView().findViewById<LinearLayout>(R.id.layout_ordinamento).visibility = View.GONE
                requireView().findViewById<TextView>(R.id.results_count).visibility = View.GONE
            }
            updateHeader()
        }
    }

    //region Ordinamento selection

    private fun openOrdering() {
        // Request code 1357 differs from userHostRequestCode, but onActivityResult reacts to any
        // OK result whatever its code.
        startActivityForResult(
            Intent(requireActivity(), OrderingChoiceActivity::class.java)
                .putExtra(PreferenceKeys.ExtraKeys.getOrderingExtraKey(), true) ,
            1357)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != Activity.RESULT_OK) return
        // Any OK result, also from UserHostActivity after a login or signup, shows the sort row
        // and count again and refreshes the header.
        requireView().findViewById<LinearLayout>(R.id.layout_ordinamento).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.results_count).visibility = View.VISIBLE
        updateHeader()
        // Only the ordering screen returns a selected order. The button text changes in
        // OrderSaveCallback only after the save succeeds.
        data?.getSerializableExtra(PreferenceKeys.ExtraKeys.getSelectedOrderExtraKey())?.let {
            UserHelper.setOrdinamentoPreferiti(it as Order, OrderSaveCallback(it, this))
        }
    }

    //endregion
}
