package com.elmebex.astegiudiziarie.ui.home

import android.content.Intent
import android.location.Address
import android.util.Log
import android.widget.Button
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.VisibleRegion
import com.google.android.libraries.places.api.model.AutocompletePrediction
import com.google.android.material.textfield.TextInputEditText
import com.google.firebase.analytics.FirebaseAnalytics
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.model.MapPosition
import constants.ExtraKeys
import app.search.MapBoundsSearch

open class SearchFiltersFragment : SearchFiltersFragment2() {
    private var map: GoogleMap? = null
    private val TAG = SearchFiltersFragment::class.java.simpleName

    /**
     * Gestisce il risultato dell'attività di ricerca indirizzi.
     */
    override fun handleAddressResult(data: Intent?) {
        // Estrai i dati dall'intent
        val result = data?.extras?.get(ExtraKeys.addressResultKey())
        // Any other result type, or no result at all, leaves the address field unchanged.
        if (result is AutocompletePrediction) {
            setAutocompletePrediction(result)
        }
        else if (result is Address) {
            // Esegui l'azione per l'oggetto Address
            onAddressSelected(result, false)
        }

        // Il valore letto non viene utilizzato
        data?.extras?.get(ExtraKeys.placeKey())
    }

    // Istanza lazy di FirebaseAnalytics
    protected val analytics: FirebaseAnalytics by lazy {
        FirebaseAnalytics.getInstance(requireContext())
    }

    /**
     * Aggiorna i limiti della ricerca con la regione visibile della mappa.
     */
    override fun onStreetSelected() {
        // farLeft and nearRight are the north-west and south-east corners of the visible area. If
        // the map is not ready yet, the previous bounds are kept.
        val parameters = MapBoundsSearch.searchParameters
        val visibleRegion: VisibleRegion? = map?.projection?.visibleRegion
        if(visibleRegion != null) {
            parameters.latitudineNW = visibleRegion.farLeft.latitude
            parameters.longitudineNW = visibleRegion.farLeft.longitude
            parameters.latitudineSE = visibleRegion.nearRight.latitude
            parameters.longitudineSE = visibleRegion.nearRight.longitude
        }
    }

    /**
     * Imposta i listener dei click.
     */
    override fun setupClickListeners() {
        super.setupClickListeners()

        // Hook per aprire filtri avanzati
        val advancedFiltersView = view?.findViewById<Button?>(R.id.button_filtri_avanzati)
        // super is called explicitly, so an override of launchAdvancedFilters in a subclass is
        // bypassed.
        advancedFiltersView?.setOnClickListener{ super.launchAdvancedFilters() }
    }

    /**
     * Inserisce il fragment della mappa.
     */
    override fun bindViews() {
        // Creazione del mapFragment e inserimento nel map_container
        val mapFragment = SupportMapFragment.newInstance()
        // replace drops any map fragment already in map_container. getMapAsync works without
        // waiting for the commit.
        childFragmentManager
            .beginTransaction()
            .replace(R.id.map_container, mapFragment)
            .commit()

        // Inizializzazione della mappa.
        mapFragment.getMapAsync(OnMapReadyCallback {onMapReady(it) })
    }

    override fun onStart() {
        super.onStart()
        updateFiltersButtonText()
    }

    private fun onMapReady(map: GoogleMap) {
        Log.i(TAG, "map initialized")
        this.map = map

        // Muovi la camera sull'ultima posizione salvata
        val position = MapBoundsSearch.searchParameters.mapPosition
        // saveMapPosition always fills all four coordinates, so a position stored by it has both
        // corners for the !! below.
        if (position != null) {
            val builder = LatLngBounds.builder()
                .include(position.latNW?.let { lat -> position.lonNW?.let { lon -> LatLng(lat, lon) } }!!)
                .include(position.latSE?.let { lat -> position.lonSE?.let { lon -> LatLng(lat, lon) } }!!)
            // newLatLngBounds throws while the map has no layout size yet; the catch lets the idle
            // listener below still be registered. The 60 is padding in pixels around the bounds.
            try { this.map?.moveCamera(CameraUpdateFactory.newLatLngBounds(builder.build(), 60)) }
            catch (e: Exception) {
                // La mappa potrebbe non essere ancora pronta: procedi comunque.
                Log.w(TAG, "Mappa non ancora inizializzata...")
            }
        }

        // Registra l'handler per l'idle della mappa
        this.map?.setOnCameraIdleListener { onMapIdle() }
    }

    private fun onMapIdle() {
        // The lock stays held when a refresh starts, so refreshResults is expected to release
        // requestLock; only the no-refresh path unlocks here.
        this.requestLock.lock()
        saveMapPosition()

        if(this.shouldRefresh()) {
            this.refreshResults()
        }
        else {
            this.requestLock.unlock() // Rilascia il lock se non serve aggiornare
        }

        // Set after every idle event, whether or not a refresh was started.
        this.pendingCallback = true
    }

    /**
     * A camera move recounts only when the current parameters can be searched.
     */
    private fun shouldRefresh() = MapBoundsSearch.hasValidParameters()

    private fun saveMapPosition() {
        val parameters = MapBoundsSearch.searchParameters
        val position = MapPosition()

        // Only reached from the camera idle listener, which is registered after map is assigned,
        // so map is non-null here.
        position.latNW = map?.projection!!.visibleRegion.farLeft.latitude
        position.lonNW = map?.projection!!.visibleRegion.farLeft.longitude
        position.latSE = map?.projection!!.visibleRegion.nearRight.latitude
        position.lonSE = map?.projection!!.visibleRegion.nearRight.longitude
        parameters.mapPosition = position
    }

    /**
     * Memorizza la AutocompletePrediction come tag del campo indirizzo.
     */
    fun setAutocompletePrediction(autocompletePrediction: AutocompletePrediction)  {
        // The tag holds either this prediction or, after onAddressSelected, an Address; readers
        // must check the type.
        requireView().findViewById<TextInputEditText>(R.id.address).tag = autocompletePrediction
    }

    /**
     * Applica un indirizzo selezionato.
     */
    override fun onAddressSelected(address: Address, withGpsPosition: Boolean) {
        // Views and the map must be touched on the main thread; this lets the method be called
        // from any thread.
        requireActivity().runOnUiThread{
            if(withGpsPosition) {
                requireView().findViewById<TextInputEditText>(R.id.address).setText(getString(R.string.gps_position))
            }
            else {
                requireView().findViewById<TextInputEditText>(R.id.address).setText(address.getAddressLine(0))
            }

            // Memorizza l'indirizzo come tag della view
            requireView().findViewById<TextInputEditText>(R.id.address).tag = address

            // Moving the camera ends in a camera idle event, which saves the new position and may
            // refresh the results.
            map?.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(address.latitude, address.longitude),
                ExtraKeys.defaultZoom()))
            applyAddressToParameters(address, withGpsPosition)
        }
    }
}
