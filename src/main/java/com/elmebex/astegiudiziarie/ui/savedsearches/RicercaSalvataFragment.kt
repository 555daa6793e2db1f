/*
 * Shows the user's saved searches in a list or grid. From there the user can open, rename or
 * delete a search, switch mail notifications for one search on or off, and set the account-wide
 * e-mail switch, which needs a newsletter consent first. The list lives on the shared
 * UserHelper.user object. The fragment changes that list in place and then tells the adapter which
 * rows to redraw. The adapter is built lazily on first use, which is setupRecyclerView in
 * onViewCreated. onStart and onActivityResult fetch the user again and then call
 * loadConsentStatus, which is what binds the e-mail switch. Most server callbacks first check that
 * the view still exists.
 */
package com.elmebex.astegiudiziarie.ui.savedsearches

import app.adapter.SavedSearchesAdapter
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.findNavController
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.common.util.DeviceProperties
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.gson.Gson
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.Calls
import com.elmebex.astegiudiziarie.comms.helper.GDPRHelper
import com.elmebex.astegiudiziarie.comms.helper.RicercaSalvataHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.ConsentTypeBody
import com.elmebex.astegiudiziarie.comms.model.RicercaSalvata
import com.elmebex.astegiudiziarie.comms.model.SearchParameters
import com.elmebex.astegiudiziarie.comms.model.User
import com.elmebex.astegiudiziarie.comms.model.UserConsent
import com.elmebex.astegiudiziarie.ui.home.MainActivity
import com.elmebex.astegiudiziarie.ui.user.UserHostActivity
import constants.PreferenceKeys
import app.search.MapBoundsSearch
import app.network.BackgroundExecutor

class RicercaSalvataFragment : Fragment() {

    // Request code used when launching the login/registration screen
    private val requestCode = 135
    /**
     * The user's consent of the newsletter type, set by loadConsentStatus. While it is null or not
     * active, turning the e-mail switch on opens the consent dialog instead of sending the update.
     */
    private var userConsent: UserConsent? = null
    /**
     * Lazy, because requireContext only works once the fragment is attached.
     */
    private val analyticsLazy: Lazy<FirebaseAnalytics> = lazy { FirebaseAnalytics.getInstance(requireContext()) }
    /**
     * The six lambdas are passed by position, so their order must match the adapter's constructor.
     * The adapter is returned at once. The user-info callback may arrive later; it sets the
     * toolbar and the count and redraws the rows.
     */
    private val adapterLazy: Lazy<SavedSearchesAdapter> = lazy {
        val adapter = SavedSearchesAdapter(
            { ricercaSalvata ->
                val searchQuery = Gson().fromJson(ricercaSalvata.jsonParameters!!, SearchParameters::class.java)
                // The parameters are set before navigating; the bundle flag travels with the
                // navigation itself.
                MapBoundsSearch.setSearchParameters(searchQuery)
                val bundle = bundleOf(PreferenceKeys.extras.openSearchKey to true)
                // One navigation, with the flag; the bottom bar follows the destination change.
                findNavController().navigate(R.id.navigation_search, bundle)
            },
            { ricercaSalvata ->
                showDeleteConfirmation(ricercaSalvata)
            },
            { ricerca ->
                toggleNotification(ricerca)
            },
            { ricercaSalvata ->
                showEditDialog(ricercaSalvata)
            },
            {
                // Login and registration both use the same request code, so onActivityResult
                // handles both results the same way.
                val intent = Intent(requireActivity(), UserHostActivity::class.java)
                startActivityForResult(intent, requestCode)
            },
            {
                // Same screen as login, with the register extra added.
                val intent = Intent(requireActivity(), UserHostActivity::class.java)
                intent.putExtra(PreferenceKeys.extras.registerKey, true)
                startActivityForResult(intent, requestCode)
            }
        )
        if (UserHelper.isUserLogged()) {
            UserHelper.getUserInfo { user, errorResponse ->
                // The user left the screen meanwhile: there is nothing here to update.
                if (view == null) return@getUserInfo
                if (errorResponse == null) {
                    // The toolbar belongs to MainActivity; the cast throws if the fragment has any
                    // other host.
                    val toolbar =
                        (requireActivity() as MainActivity).findViewById<Toolbar>(R.id.toolbar)
                    toolbar.visibility = View.VISIBLE
                    toolbar.setTitle(getString(R.string.saved_searches))
                    val tvTitle: TextView? = toolbar.findViewById(R.id.title_tv)
                    tvTitle?.visibility = View.GONE
                    updateResultsCount(user)
                    adapter.notifyDataSetChanged()
                }
            }
        } else {
            // On first access from onViewCreated the view already exists. If there is no view, the
            // safe call skips this line.
            view?.findViewById<TextView>(R.id.results_count)?.text = ""
            adapter.notifyDataSetChanged()
        }
        adapter
    }

    /**
     * Acts only on RESULT_OK with a logged-in user. It fetches the user again, shows the count,
     * redraws the rows and loads the consent state for the e-mail switch.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            if (UserHelper.isUserLogged()) {
                UserHelper.getUserInfo { user, errorResponse ->
                    if (view == null) return@getUserInfo
                    if (errorResponse != null)
                        Toast.makeText(requireContext(), errorResponse.toString(), Toast.LENGTH_SHORT).show()
                    if (errorResponse == null) {
                        requireView().findViewById<TextView>(R.id.results_count).visibility = View.VISIBLE
                        requireView().findViewById<TextView>(R.id.results_count)?.let {
                            // For example, a user with 3 searches gets "3 " followed by the
                            // saved_searches string.
                            it.text = String.format(
                                "%d %s",
                                user?.ricercheSalvate?.size,
                                getString(R.string.saved_searches)
                            )
                        }
                        adapter.notifyDataSetChanged()
                        loadConsentStatus()
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {

        // The fragment adds no items to the options menu.
        setHasOptionsMenu(false)

        return inflater.inflate(
            R.layout.fragment_list_ricerche_salvate,
            container,
            false
        )
    }

    override fun onStart() {
        super.onStart()
        // The screen name is a fixed literal; the class name is taken from the code.
        analytics.logEvent(
            FirebaseAnalytics.Event.SCREEN_VIEW,
            bundleOf(
                FirebaseAnalytics.Param.SCREEN_NAME to "Ricerche salvate",
                FirebaseAnalytics.Param.SCREEN_CLASS to RicercaSalvataFragment::class.java.simpleName
            )
        )
        // The if-expression gives the visibility right away. Its logged-in branch also starts an
        // asynchronous fetch, and a successful fetch refreshes the rows and the consent state.
        requireView().findViewById<LinearLayout>(R.id.layout_notifications).visibility =
            if (UserHelper.isUserLogged()) {
                UserHelper.getUserInfo { _, errorResponse ->
                    if (errorResponse == null) {
                        adapter.notifyDataSetChanged()
                        loadConsentStatus()
                    }
                }
                View.VISIBLE
            } else
                View.GONE
        // Redraws the rows whether or not the user is logged in.
        adapter.notifyDataSetChanged()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val toolbar =
            (requireActivity() as MainActivity).findViewById<Toolbar>(R.id.toolbar)
        toolbar.visibility = View.VISIBLE
        toolbar.setTitle(getString(R.string.saved_searches))
        val tvTitle: TextView? = toolbar.findViewById(R.id.title_tv)
        tvTitle?.visibility = View.GONE
        // Replaces the shared user's list with a copy sorted most-recently-viewed first. Later
        // indexOf positions refer to this order.
        user?.ricercheSalvate = user?.ricercheSalvate?.sortedWith(LastViewedComparator())
        // The "== true" means a null user or list leaves the count as it is; only an empty list
        // hides it.
        if (user?.ricercheSalvate?.isEmpty() == true)
            requireView().findViewById<TextView>(R.id.results_count).visibility = View.GONE
        setupRecyclerView()
    }

    val adapter: SavedSearchesAdapter by adapterLazy

    val analytics: FirebaseAnalytics by analyticsLazy

    private fun loadConsentStatus() {
        // The consent callback may run off the main thread, which is why the binding below goes
        // through runOnUiThread.
        BackgroundExecutor.runInBackground {
            GDPRHelper.getUserConsentStatus { consents, errorResponse ->
                // The user left the screen meanwhile: its next start loads the status again.
                if (view == null) return@getUserConsentStatus
                if (errorResponse != null)
                    Snackbar.make(requireView(), errorResponse.toFullErrorString(), Snackbar.LENGTH_LONG)
                        .show()
                // If consents is null or empty, userConsent keeps its previous value.
                if (consents?.isNotEmpty() == true) {
                    // The newsletter type is the first type whose newsletter flag is true. The
                    // consent chosen is the one with that type's id.
                    val newsletterType = GDPRHelper.types?.find { type -> type.newsletter == true }
                    userConsent = consents.find { consent ->
                        consent.idTipoConsenso == newsletterType?.id
                    }
                }
                // Views may only be touched on the UI thread.
                requireActivity().runOnUiThread {
                    bindEmailSwitch()
                }
            }
        }
    }

    private fun setupRecyclerView() {
        // Tablets get a grid, 2 columns in portrait and 3 otherwise; phones get one column.
        // GridLayoutManager is a subclass of LinearLayoutManager, so one variable holds either.
        val large = DeviceProperties.isTablet(resources)
        val layoutManager: LinearLayoutManager
        if (large) {
            val numColumns = if (resources.configuration.orientation == Configuration.ORIENTATION_PORTRAIT) 2 else 3
            layoutManager = GridLayoutManager(requireContext(), numColumns)
        } else
            layoutManager = LinearLayoutManager(OIApplication.instance.appContext)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).setHasFixedSize(true)
        requireView().findViewById<RecyclerView>(R.id.recycler_view).layoutManager = layoutManager
        requireView().findViewById<RecyclerView>(R.id.recycler_view).adapter = adapter
    }

    fun bindEmailSwitch() {
        // A null user shows the switch off. Setting isChecked fires any listener still attached,
        // so callers that rebind detach the listener first.
        requireView().findViewById<Switch>(R.id.switch_email).isChecked = user?.notificheMail ?: false
        requireView().findViewById<Switch>(R.id.switch_email).setOnCheckedChangeListener { buttonView, isChecked ->
            onEmailSwitchChanged(buttonView, isChecked)
        }
    }

    /**
     * The switch stays disabled until the request or the dialog finishes. Turning it on without an
     * active consent asks for consent; any other change goes straight to the update.
     */
    private fun onEmailSwitchChanged(buttonView: CompoundButton, isChecked: Boolean) {
        requireView().findViewById<Switch>(R.id.switch_email).isEnabled = false
        // Enabling e-mail notifications requires an active newsletter consent
        if ((userConsent == null || userConsent?.attivo != true) && isChecked) {
            AlertDialog.Builder(requireActivity())
                .setTitle(R.string.missing_privacy_content)
                .setMessage(R.string.privacy_consent_dialog_explanation)
                .setPositiveButton(R.string.consent_now) { dialog, which -> onConsentDialogConfirm(isChecked, dialog, which) }
                .setNegativeButton(android.R.string.cancel) { dialog, which -> onConsentDialogCancel(isChecked, dialog, which)}
                .show()
        } else
            updateEmailNotifications(isChecked)
    }

    private fun onConsentDialogCancel(isChecked: Boolean, dialog: DialogInterface, which: Int) {
        requireView().findViewById<Switch>(R.id.switch_email).isEnabled = true
        // The listener is removed before the revert, so the revert does not reopen the consent
        // dialog; it is attached again afterwards.
        requireView().findViewById<Switch>(R.id.switch_email).setOnCheckedChangeListener(null)
        // Puts the switch back to the value it had before the tap.
        requireView().findViewById<Switch>(R.id.switch_email).isChecked = !isChecked
        bindEmailSwitch()
        dialog.dismiss()
    }

    /**
     * Sends an active consent for the newsletter type. On success the requested value is saved; on
     * failure the account is set to notifications off. The dialog closes right away, without
     * waiting for the server.
     */
    private fun onConsentDialogConfirm(
        isChecked: Boolean,
        dialog: DialogInterface,
        which: Int
    ) {
        val newsletterType = GDPRHelper.types?.find { it.newsletter == true }
        newsletterType?.let {
            GDPRHelper.sendConsent(ConsentTypeBody(idTipoConsenso = it.id, attivo = true)) { errorResponse ->
                if (errorResponse != null) {
                    Snackbar.make(requireView(), errorResponse.toFullErrorString(), Snackbar.LENGTH_LONG)
                        .show()
                    updateEmailNotifications(false)
                } else
                    updateEmailNotifications(isChecked)
            }
        }
        dialog.dismiss()
    }

    private fun updateEmailNotifications(isChecked: Boolean) {
        // Optimistic: the shared user is changed before the server answers. user!! below throws if
        // no one is logged in.
        UserHelper.user?.notificheMail = isChecked
        UserHelper.updateUser(
            Calls.UserUpdateRequestBody(
                user!!.idUser,
                user!!.username,
                user!!.username,
                user!!.emailConfirmed,
                null,
                false,
                0L,
                isChecked
            )
        ) {
            if (it != null) {
                Toast.makeText(requireActivity(), it.toFullErrorString(), Toast.LENGTH_LONG).show()
                // Reverts by negating the current value: true becomes false again.
                UserHelper.user?.notificheMail = !UserHelper.user?.notificheMail!!
                // The listener is detached before rebinding, so restoring the old value does not
                // start another update. A screen the user has left is bound again on its return.
                view?.findViewById<Switch>(R.id.switch_email)?.setOnCheckedChangeListener(null)
                if (view != null) bindEmailSwitch()
            }
            if (it == null)
                // Only a successful update redraws the rows.
                adapter.notifyDataSetChanged()
            // The switch is enabled again after success and after failure alike.
            view?.findViewById<Switch>(R.id.switch_email)?.isEnabled = true
        }
    }

    private fun updateResultsCount(user: User?) {
        // For example, 1 search gives "1 " plus saved_search; 4 give "4 " plus ricerche_salvate; 0
        // blanks the text and hides the view.
        view?.findViewById<TextView>(R.id.results_count)?.let {
            it.text = if (user?.ricercheSalvate?.size != 0) {
                view?.findViewById<TextView>(R.id.results_count)?.visibility = View.VISIBLE
                when (user?.ricercheSalvate?.size) {
                    1 -> String.format("%d %s", user?.ricercheSalvate?.size, getString(R.string.saved_search))
                    else -> String.format("%d %s", user?.ricercheSalvate?.size, getString(R.string.ricerche_salvate))
                }
            } else {
                view?.findViewById<TextView>(R.id.results_count)?.visibility = View.GONE
                ""
            }
        }
    }

    /**
     * Reads UserHelper.user on every access, so it always sees the current shared user.
     */
    private val user
        get() = UserHelper.user

    // Most recently viewed searches first
    private class LastViewedComparator: Comparator<RicercaSalvata> {
        override fun compare(o1: RicercaSalvata, o2: RicercaSalvata): Int {
            // The arguments are swapped, so the order is descending. compareValues ranks null
            // below any value, so searches never viewed end up last.
            return compareValues(o2.dataUltimaVisualizzazione, o1.dataUltimaVisualizzazione)
        }
    }

    /**
     * A bottom sheet filled with the current name. Confirm goes to saveEditedSearch; cancel only
     * closes the sheet.
     */
    private fun showEditDialog(salvata: RicercaSalvata) {
        val dialog = BottomSheetDialog(requireActivity())
        val contentView = layoutInflater.inflate(R.layout.bottom_sheet_saved_search_name_edit, null)
        contentView.findViewById<TextInputEditText>(R.id.search_name).setText(salvata.descrizione)
        contentView.findViewById<AppCompatButton>(R.id.button_cancel)
            .setOnClickListener { dismissDialog(dialog, it) }
        contentView.findViewById<AppCompatButton>(R.id.button_confirm_edit)
            .setOnClickListener { saveEditedSearch(contentView, salvata, this@RicercaSalvataFragment, dialog, it) }
        dialog.setContentView(contentView)
        dialog.show()
    }

    private fun saveEditedSearch(
        contentView: View,
        ricercaSalvata: RicercaSalvata,
        fragment: RicercaSalvataFragment,
        dialog: BottomSheetDialog,
        v: View
    ) {
        // Disabled, once the name is accepted, to prevent a double submit. It is re-enabled only
        // when the server reports an error.
        if (!contentView.findViewById<TextInputEditText>(R.id.search_name).text.isNullOrBlank()) {
            v.isEnabled = false
            contentView.findViewById<TextInputLayout>(R.id.til_search_name).error = null
            contentView.findViewById<TextInputLayout>(R.id.til_search_name).isErrorEnabled = false
            // The trimmed name is written onto the object itself before the request is sent.
            ricercaSalvata.descrizione =
                contentView.findViewById<TextInputEditText>(R.id.search_name).text.toString().trim()
            RicercaSalvataHelper.updateRicercaSalvata(ricercaSalvata) { _, error ->
                if (error != null) {
                    Snackbar.make(fragment.requireView(), error.toString(), Snackbar.LENGTH_LONG)
                        .show()
                    contentView.findViewById<AppCompatButton>(R.id.button_confirm_edit).isEnabled = true
                }
                if (error == null) {
                    // The row is found by identity in the shared list, giving -1 if it is absent.
                    val position =
                        UserHelper.user?.ricercheSalvate?.indexOf(ricercaSalvata) ?: -1
                    fragment.adapter.notifyItemChanged(position)
                    dialog.dismiss()
                }
            }
        } else {
            // An empty or blank name keeps the sheet open and shows this error under the field.
            contentView.findViewById<TextInputLayout>(R.id.til_search_name).error =
                "Deve essere specificato un nome"
            contentView.findViewById<TextInputLayout>(R.id.til_search_name).isErrorEnabled = true
        }
    }

    /**
     * Closes the sheet; the view argument is not used.
     */
    private fun dismissDialog(dialog: BottomSheetDialog, view: View?) {
        dialog.dismiss()
    }

    private fun showDeleteConfirmation(ricercaSalvata: RicercaSalvata) {
        // setCancelable(false) means only the two buttons close the dialog.
        AlertDialog.Builder(requireActivity())
            .setTitle(
                String.format(
                    "%s",
                    OIApplication.instance.appContext.getString(R.string.delete_this_search)
                )
            )
            .setMessage(
                String.format(
                    "%s",
                    OIApplication.instance.appContext.getString(R.string.delete_saved_search)
                )
            )
            .setPositiveButton(R.string.delete) { dialog, id ->
                deleteSearch(ricercaSalvata, dialog, id)
            }
            .setNegativeButton(R.string.cancel, { dialog, id -> cancelDelete(ricercaSalvata, dialog, id) })
            .setCancelable(false).show()
    }

    private fun deleteSearch(ricercaSalvata: RicercaSalvata, dialog: DialogInterface, id: Int) {
        // The position is taken before the request, while the search is still in the list.
        val position = UserHelper.user?.ricercheSalvate?.indexOf(ricercaSalvata)
        RicercaSalvataHelper.deleteRicercaSalvata(ricercaSalvata.idRicercaSalvata!!) {
            if (it != null) {
                Toast.makeText(requireActivity(), it.toFullErrorString(), Toast.LENGTH_LONG).show()
                // On failure the row is redrawn, and the search stays in the list.
                adapter.notifyItemChanged(user!!.ricercheSalvate!!.indexOf(ricercaSalvata))
            } else {
                // A null or -1 position means the search was not found, so nothing is removed.
                if (position != null && position >= 0) {
                    RicercaSalvataHelper.removeRicercaSalvata(position)
                    // Removing the last search leaves the adapter's placeholder row in its place,
                    // so the row count stays 1 and the row is changed rather than removed.
                    if (user?.ricercheSalvate.isNullOrEmpty())
                        adapter.notifyItemChanged(position)
                    else
                        adapter.notifyItemRemoved(position)
                }
            }
            // The count is refreshed after both success and failure; user!! throws if the user is
            // gone.
            updateResultsCount(user!!)
        }
    }

    /**
     * Optimistic toggle. For example, false becomes true and is sent; if the server fails, the
     * flag goes back to false with no row redraw. Only success redraws the row.
     */
    private fun toggleNotification(ricerca: RicercaSalvata) {
        ricerca.notificheMail = !ricerca.notificheMail
        RicercaSalvataHelper.updateRicercaSalvata(ricerca) { _, error ->
            if (error != null) {
                ricerca.notificheMail = !ricerca.notificheMail
            } else {
                val index = user?.ricercheSalvate!!.indexOf(ricerca)
                adapter.notifyItemChanged(index)
            }
        }
    }

    /**
     * Cancelling only redraws the row, using -1 if the search is no longer in the list.
     */
    private fun cancelDelete(ricercaSalvata: RicercaSalvata, dialog: DialogInterface, id: Int) {
        val position =
            user?.ricercheSalvate?.indexOf(ricercaSalvata)
        adapter.notifyItemChanged(position ?: -1)
    }
}
