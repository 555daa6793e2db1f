/*
 * Hosts the search results as a two-page ViewPager, with the map on page 0 and the list on page 1,
 * plus toolbar and button controls around it. onViewCreated registers the login launcher, sets the
 * toolbar title from MapBoundsSearch.searchParameters, then wires the buttons and the pager. The
 * toggle button's tag carries the current MODE between clicks. Saving a search requires a
 * logged-in user: otherwise a login dialog can start UserHostActivity, and a RESULT_OK from it
 * triggers the save. onStart logs a screen view and adds a network listener, and onStop clears the
 * monitor's listeners.
 */
package com.elmebex.astegiudiziarie.ui.home

import android.app.Activity
import android.content.Intent
import android.net.Network
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.Toolbar
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.gms.common.util.DeviceProperties
import com.google.android.material.snackbar.Snackbar
import com.google.firebase.analytics.FirebaseAnalytics
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.RicercaSalvataHelper
import com.elmebex.astegiudiziarie.comms.helper.UserHelper
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import com.elmebex.astegiudiziarie.ui.user.UserHostActivity
import com.elmebex.astegiudiziarie.ui.zoom.AddressSearchActivity
import com.elmebex.astegiudiziarie.ui.zoom.OrderingChoiceActivity
import constants.ExtraKeys
import utils.ViewVisibility
import app.helpers.LoginDialogHelper
import app.search.AbstractSearchResultsFragment
import app.search.MapBoundsSearch
import app.search.MapResultsFragment
import app.search.MapResultsFragment2
import app.network.NetworkMonitor

/**
 * Fragment che contiene i risultati della ricerca in forma di mappa e di lista.
 */
open class SearchResultsFragment : Fragment() {

    /**
     * Stored in the toggle button's tag; MAP means the map page is showing and the button offers a
     * switch to the list.
     */
    enum class MODE { MAP, LIST }
    /**
     * Assigned only in registerLoginLauncher, called from onViewCreated; launching before that
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var loginLauncher: ActivityResultLauncher<Intent>

    // Istanza lazy di FirebaseAnalytics
    val analytics: FirebaseAnalytics by lazy {
        // Created on first access, in onStart; requireContext throws if the fragment is not
        // attached at that moment.
        FirebaseAnalytics.getInstance(requireContext())
    }

    /**
     * Configura i pulsanti della pagina.
     */
    private fun setupButtons() {
        // Pulsante di ordinamento
        val button = requireView().findViewById<AppCompatButton>(R.id.button_ordering)
        // Shown at setup because the toggle starts in MAP mode; setupPager may hide it again right
        // after.
        ViewVisibility.show(button)
        button.setOnClickListener{ onOrderingClicked(it) }

        // Pulsante di cambio vista lista / mappa
        val buttonToggle = requireView().findViewById<AppCompatButton>(R.id.button_toggle)
        // Starts as MAP to match page 0, the adapter's map page.
        buttonToggle.tag = MODE.MAP
        buttonToggle.setOnClickListener{
            // The tag is only ever set to a MODE value in this method, so the cast holds.
            val currentMode = buttonToggle.tag as MODE
            // The when yields the new mode, which is written back to the tag; for example, with
            // tag MAP a click moves the pager to item 1, gives the button the location icon and
            // map label, hides ordering and stores LIST.
            buttonToggle.tag = when (currentMode) {
                MODE.MAP -> {
                    // Passa alla vista lista
                    val toolBar = (requireActivity() as MainActivity).findViewById<Toolbar?>(R.id.toolbar)
                    toolBar?.findViewById<TextView?>(R.id.title_tv)?.visibility = View.VISIBLE
                    requireView().findViewById<ViewPager>(R.id.view_pager).currentItem = 1
                    buttonToggle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_location_on_24, 0,0,0)
                    buttonToggle.setText(R.string.map)
                    // Nascondi il pulsante di ordinamento
                    ViewVisibility.hide(requireView().findViewById(R.id.button_ordering))
                    MODE.LIST
                }
                // Mirror of the MAP branch: back to item 0, list icon and label, ordering visible
                // again, tag becomes MAP.
                MODE.LIST -> {
                    // Passa alla vista mappa
                    val toolBar = (requireActivity() as MainActivity).findViewById<Toolbar?>(R.id.toolbar)
                    toolBar?.findViewById<TextView?>(R.id.title_tv)?.visibility = View.VISIBLE
                    requireView().findViewById<ViewPager>(R.id.view_pager).currentItem = 0
                    buttonToggle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_baseline_list_alt_24, 0,0,0)
                    buttonToggle.setText(R.string.list)
                    // Mostra il pulsante di ordinamento
                    ViewVisibility.show(requireView().findViewById(R.id.button_ordering))
                    MODE.MAP
                }
            }
        }

        // Pulsante di salvataggio della ricerca
        requireView().findViewById<AppCompatButton>(R.id.button_save_search).setOnClickListener{ onSaveSearchClicked(it) }
    }

    /**
     * onSaveSearchClicked.
     */
    private fun onSaveSearchClicked(view: View?) {
        // Not logged in: the dialog's callback gets true only when the user agrees to log in, and
        // only then is the login activity started; onLoginResult finishes the save.
        if (!UserHelper.isUserLogged())  {
            LoginDialogHelper.showLoginDialog(requireActivity()) { result ->
                // Avvia la procedura di login
                if(result) loginLauncher.launch(Intent(requireActivity(), UserHostActivity::class.java))
            }
        }
        else saveSearch()
    }

    /**
     * Salva la ricerca.
     */
    private fun saveSearch() {
        // Saves the shared parameters; the callback shows a long Snackbar with the full error text
        // if an exception came back, otherwise a toast confirming the save.
        RicercaSalvataHelper.saveRicercaSalvataWithDescriptionDialog(MapBoundsSearch.searchParameters, { response, exception ->
            // Gestisci il risultato del salvataggio
            if (exception != null) Snackbar.make(requireView(), exception.toFullErrorString(), Snackbar.LENGTH_LONG).show()
            else Toast.makeText(requireActivity(), getString(R.string.search_saved), Toast.LENGTH_LONG).show()
        }, requireActivity() as AppCompatActivity)
    }

    /**
     * Gestisce i click sull'ordinamento.
     */
    private fun onOrderingClicked(view: View) {
        // Every child of type AbstractSearchResultsFragment launches its own ordering activity, so
        // the choice is handled by each results page present.
        for(item in childFragmentManager.fragments) {
            if(item is AbstractSearchResultsFragment) {
                item.orderingLauncher.launch(Intent(requireActivity(), OrderingChoiceActivity::class.java))
            }
        }
    }

    /**
     * Registra l'activity di login.
     */
    private fun registerLoginLauncher() {
        // Results from the login activity are routed to onLoginResult.
        loginLauncher = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            onLoginResult(result)
        }
    }

    /**
     * Se la procedura di login è andata a buon fine salva la ricerca.
     */
    private fun onLoginResult(result: ActivityResult) {
        // Any code other than RESULT_OK, such as a cancelled login, leaves the search unsaved.
        if(result.resultCode == Activity.RESULT_OK) saveSearch()
    }

    /**
     * Configura i page controller.
     */
    private fun setupPager() {
        val pager = requireView().findViewById<ViewPager>(R.id.view_pager)
        // Uses childFragmentManager, so the pages become children of this fragment, which is what
        // onOrderingClicked iterates over.
        pager.adapter = SearchPagerAdapter(childFragmentManager)

        // La mappa è supportata solamente per gli immobili
        when(TipologiaBene.GENDER.getByName(MapBoundsSearch.searchParameters.genere)) {
            // The map stays available for IMMOBILI and also when genere matches no gender (null);
            // any other gender hides the toggle and ordering and forces the list page.
            TipologiaBene.GENDER.IMMOBILI, null -> {
            }
            else -> {
                requireView().findViewById<AppCompatButton>(R.id.button_toggle).visibility = View.GONE
                ViewVisibility.hide(requireView().findViewById(R.id.button_ordering))
                requireView().findViewById<ViewPager>(R.id.view_pager).currentItem = 1 // Mostra la lista invece della mappa
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.search_results_fragment, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Logged on every start, so returning to this screen counts as another screen view.
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundleOf(
            FirebaseAnalytics.Param.SCREEN_NAME to "Risultati ricerca",
            FirebaseAnalytics.Param.SCREEN_CLASS to javaClass.simpleName
        ))

        // Runs on every onStart, so monitoring is started again each time the fragment becomes
        // visible. onStop removes the listener again.
        listenForNetworkChanges()
    }

    override fun onStop() {
        super.onStop()
        NetworkMonitor.instance.clearListeners()
    }

    /**
     * Inizia ad ascoltare per i cambi di rete.
     */
    private fun listenForNetworkChanges() {
        // Ottieni l'istanza del singleton
        val networkMonitor = NetworkMonitor.instance

        // Aggiungi listener
        networkMonitor.addListener(object : NetworkMonitor.NetworkListener {
            // Lost and unavailable both show an indefinite Snackbar; its empty OK action only
            // serves to let the user dismiss it.
            override fun onNetworkLost(network: Network?) {
                // Connessione persa
                Snackbar.make(requireView(), "Connection lost", Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok) {
                    }
                    .show()
            }

            // A restored connection needs no action, so a long-duration Snackbar is enough.
            override fun onNetworkAvailable(network: Network) {
                // Connessione ripristinata
                Snackbar.make(requireView(), "Connection seems to be back...", Snackbar.LENGTH_LONG).show()
            }

            override fun onNetworkUnavailable() {
                // Gestisci il caso di rete non disponibile.
                Snackbar.make(requireView(), "Connection lost", Snackbar.LENGTH_INDEFINITE)
                    .setAction(android.R.string.ok) { }
                    .show()
            }
        })
    }

    companion object {
        /**
         * Request code used by onAddressClicked; getRequestCode exposes it so the result for the
         * address search can be matched.
         */
        private val REQUEST_CODE = 256

        fun getRequestCode(): Int = REQUEST_CODE
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Registriamo l'activity launcher per il login
        registerLoginLauncher()

        // Imposta il titolo come indirizzo
        val toolBar = (requireActivity() as MainActivity).findViewById<Toolbar?>(R.id.toolbar)
        // With no indirizzoPerDisplay in the parameters, the title falls back to the
        // search-address prompt; in both cases tapping it opens the address search.
        toolBar?.let {
            it.visibility = View.VISIBLE
            val title = it.findViewById<TextView?>(R.id.title_tv)
            title?.let {
                val indirizzo = MapBoundsSearch.searchParameters.indirizzoPerDisplay
                it.text = if (indirizzo != null) indirizzo
                else getString(R.string.search_address)
                it.visibility = View.VISIBLE
                it.setOnClickListener{ onAddressClicked(it) }
            }
        }
        // setupButtons runs before setupPager so that setupPager's hiding of toggle and ordering
        // for non-real-estate searches wins over setupButtons showing ordering.
        setupButtons()
        setupPager()

        if (requireArguments().getBoolean(ExtraKeys.showMapKey(), false))  {
            requireView().findViewById<ViewPager>(R.id.view_pager).currentItem = 1
        }
    }

    /**
     * With this behaviour only the visible page reaches RESUMED; the other page stays at most
     * STARTED.
     */
    inner class SearchPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
        override fun getCount() = 2

        /**
         * Page 0 is the map, picking MapResultsFragment2 on tablets and MapResultsFragment
         * otherwise; every other position is the list.
         */
        override fun getItem(position: Int): Fragment {
            return if(position == 0) {
                val isTablet = DeviceProperties.isTablet(requireContext().resources)
                if(isTablet) MapResultsFragment2() else MapResultsFragment()
            }
            else ListResultsFragment()
        }

        /**
         * Titles follow the same mapping as getItem: 0 is map, anything else is list.
         */
        override fun getPageTitle(position: Int): CharSequence? {
            return if (position == 0) getString(R.string.map)
            else getString(R.string.list)
        }
    }

    /**
     * Se l'utente clicca sull'indirizzo mostra la lista per la selezione.
     */
    private fun onAddressClicked(view: View?) {
        // Mostra la maschera di ricerca indirizzo
        val intent = Intent(requireActivity(), AddressSearchActivity::class.java)
        // The result arrives in this fragment's onActivityResult tagged with REQUEST_CODE (256).
        startActivityForResult(intent, REQUEST_CODE)  // Usa il requestCode
    }
}
