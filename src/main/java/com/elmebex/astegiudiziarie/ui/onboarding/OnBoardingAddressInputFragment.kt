/*
 * Collects the search address during onboarding and writes it into the shared parameters returned
 * by MapBoundsSearch.searchParameters(). A chosen address comes back from AddressSearchActivity
 * through onActivityResult, then goes through onAddressSelected to applyAddressToView on the UI
 * thread, which fills the text field, moves the map and calls saveAddressSelection. For the
 * IMMOBILI genre a SupportMapFragment is embedded, and its idle listener saves the visible region
 * and moves on to the final explanations screen. The first idle after the map loads only arms
 * mapIdleSeen, so navigation waits for a later camera idle, such as the one after moving to a
 * chosen address.
 */
package com.elmebex.astegiudiziarie.ui.onboarding

import android.app.Activity
import android.content.Intent
import android.location.Address
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import app.ui.base.BaseAddressInputFragment
import app.search.MapBoundsSearch
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.model.MapPosition
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene
import com.elmebex.astegiudiziarie.ui.zoom.AddressSearchActivity
import common.Constants

class OnBoardingAddressInputFragment : BaseAddressInputFragment() {

    private var googleMap: GoogleMap? = null

    /**
     * False until the first camera idle since onMapReady, so that idle only arms the flag and the
     * next one saves the map and navigates.
     */
    private var mapIdleSeen = false

    val TAG = OnBoardingAddressInputFragment::class.java.simpleName

    val analytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(requireContext())
    }

    override fun refreshContent() {
        // do nothing
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful result for the address search request is handled; cancelled results
        // and other request codes are ignored.
        if (resultCode == Activity.RESULT_OK && requestCode == AddressSearchActivity.getRequestCode()) {
            // The extra must be present: if the intent, its extras or the address value is
            // missing, the !! throws.
            val address: Any = data?.extras?.get(Constants.KEY_ADDRESS)!!
            // Only android.location.Address values go on; an autocomplete prediction is dropped
            // without effect.
            if (address !is AutocompletePrediction && address is Address) {
                onAddressSelected(address)
            }
        }
    }

    override fun setupViews() {
        super.setupViews()
        view!!.findViewById<View>(R.id.layout_progress)
                .visibility = View.GONE
        setupGpsButton()

        // Without the map, googleMap stays null, so the camera move and the bounds branch in
        // saveAddressSelection do nothing.
        if (MapBoundsSearch.searchParameters().genere == TipologiaBene.GENDER.IMMOBILI.name) {
            initMap()
        }
    }

    override fun onAddressSelected(address: Address) {
        // force on ui mode
        requireActivity().runOnUiThread { applyAddressToView(address) }
    }

    // show the selected address and move the map onto it
    private fun applyAddressToView(address: android.location.Address) {
        val addressView = view!!.findViewById<TextInputEditText>(R.id.address_tv)
        addressView.setText(address.getAddressLine(0))
        MapBoundsSearch.searchParameters().indirizzoPerDisplay = address.getAddressLine(0)
        // The tag holds the whole Address object, not just the text line shown in the field.
        addressView.tag = address
        googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(address.latitude, address.longitude), Constants.MAP_ZOOM_LEVEL))
        saveAddressSelection(address)
    }

    private fun saveAddressSelection(address: Any?) {

        val searchParameters = MapBoundsSearch.searchParameters()
        // The address and all four bounds are cleared first, so values from an earlier selection
        // cannot remain. After that, at most one of comune or the bounds gets set.
        searchParameters.indirizzo = null
        searchParameters.indirizzoPerEtichettaSalvataggio = (address as android.location.Address).getAddressLine(0)
        searchParameters.latitudineNW = null
        searchParameters.longitudineNW = null
        searchParameters.latitudineSE = null
        searchParameters.longitudineSE = null
        if (address !is AutocompletePrediction) {
            if (address is android.location.Address) {
                var comune: String? = null
                // An address with no street, such as a bare town, sets comune to its locality and
                // leaves the bounds null. An address with a street leaves comune null and takes
                // the bounds from the current visible map region, with farLeft as NW and nearRight
                // as SE.
                if (TextUtils.isEmpty(address.thoroughfare)) {
                    // Nessuna via: uso il comune
                    comune = address.locality
                } else {
                    // Prendo le coordinate corrispondenti alle coordinate della mappa.
                    if (googleMap != null) {
                        googleMap!!.projection?.visibleRegion?.let {
                            searchParameters.latitudineNW = (it.farLeft.latitude)
                            searchParameters.longitudineNW = (it.farLeft.longitude)
                            searchParameters.latitudineSE = (it.nearRight.latitude)
                            searchParameters.longitudineSE = (it.nearRight.longitude)
                        }
                    }
                }

                searchParameters.comune = comune
            }
        }
    }

    override fun onStart() {
        super.onStart()
        menuItem?.isVisible = true
        // Genres other than IMMOBILI get the keyword title, and IMMOBILI gets the address title.
        if (MapBoundsSearch.searchParameters().genere != TipologiaBene.GENDER.IMMOBILI.name) {
            (requireActivity() as AppCompatActivity).supportActionBar?.setTitle(getString(com.elmebex.astegiudiziarie.R.string.keyword))
        } else {
            (requireActivity() as AppCompatActivity).supportActionBar?.setTitle(com.elmebex.astegiudiziarie.R.string.address)
        }
        // send screen tracking info
        analytics.logEvent(FirebaseAnalytics.Event.SCREEN_VIEW, bundleOf(
                FirebaseAnalytics.Param.SCREEN_NAME to "Onboarding - inizializzazione indirizzo",
                FirebaseAnalytics.Param.SCREEN_CLASS to OnBoardingAddressInputFragment::class.java.simpleName
        ))
    }

    private fun onMapReady(map: GoogleMap?) {
        Log.i(TAG, "map initialized")
        googleMap = map
        // Reset whenever a map is delivered, so the idle that follows the map loading is always
        // the one that gets skipped.
        mapIdleSeen = false
        map?.setOnCameraIdleListener { this.onMapIdle() }
    }

    private fun onMapIdle() {
        if (mapIdleSeen) {
            saveMapPosition()
            try {
                // Navigation is posted 1000 ms after the save, on the current thread's looper, or
                // on the main looper if the thread has none. If posting throws, navigation happens
                // at once instead.
                Handler(Looper.myLooper() ?: Looper.getMainLooper()).postDelayed(
                    { this.goToFinalExplanations() },
                    1000L
                )
            } catch (e: Exception) {
                // it may fail if the fragment is in background
                navigateToFinalExplanations()
            }
        } else {
            mapIdleSeen = true
        }
        // Runs on every idle, including the first skipped one, and restores the GPS button to full
        // opacity and makes it clickable.
        view!!.findViewById<AppCompatButton>(R.id.button_use_gps).apply {
            alpha = 1.0f
            isClickable = true
        }
    }

    private fun goToFinalExplanations() {
        navigateToFinalExplanations()
    }

    /**
     * Called only from the camera idle listener, which onMapReady registers after assigning
     * googleMap, so the !! reads have a map. The corners go into a new MapPosition, not into the
     * latitudineNW/SE fields.
     */
    private fun saveMapPosition() {
        val searchParameters = MapBoundsSearch.searchParameters()
        val mapPosition = MapPosition()
        mapPosition.latNW = googleMap!!.projection.visibleRegion.farLeft.latitude
        mapPosition.lonNW = googleMap!!.projection.visibleRegion.farLeft.longitude
        mapPosition.latSE = googleMap!!.projection.visibleRegion.nearRight.latitude
        mapPosition.lonSE = googleMap!!.projection.visibleRegion.nearRight.longitude
        searchParameters.mapPosition = mapPosition
    }

    fun initMap() {
        // The map fragment replaces whatever is in map_container, and onMapReady runs later, when
        // getMapAsync delivers the map.
        val fragment = SupportMapFragment.newInstance()
        childFragmentManager.beginTransaction()
                .replace(com.elmebex.astegiudiziarie.R.id.map_container, fragment)
                .commit()
        fragment.getMapAsync { this.onMapReady(it) }
    }

}
