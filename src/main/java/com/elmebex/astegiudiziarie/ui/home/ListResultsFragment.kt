package com.elmebex.astegiudiziarie.ui.home

import com.elmebex.astegiudiziarie.R
import android.app.Activity
import android.content.Intent
import android.location.Address
import android.util.Log
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.LatLng
import constants.PreferenceKeys
import app.search.AbstractSearchResultsFragment
import app.search.MapBoundsSearch

open class ListResultsFragment : AbstractSearchResultsFragment() {

    private val tag = ListResultsFragment::class.java.simpleName

    private var mapFragment: SupportMapFragment? = null
    private var map: GoogleMap? = null

    /**
     * A street picked from the address search. The bounds search that the camera move to it
     * starts keeps it as the display address.
     */
    private var pickedStreet: String? = null

    /**
     * The flag is set before the first camera-idle call, so that call only clears it and does not
     * start a search.
     */
    private fun onMapReady(googleMap: GoogleMap) {
        Log.i(tag, "map initialized")
        map = googleMap
        filtersApplied = true
        map?.setOnCameraIdleListener { onCameraIdle() }
    }

    /**
     * The flag marks a camera change made from code. When it is set, one idle call is skipped and
     * the flag is reset. Otherwise the visible region becomes the new search area, and the
     * address, comune, auction code and procedure filters are cleared; a street just picked stays
     * the display address.
     */
    private fun onCameraIdle() {
        if (!filtersApplied) {
            Log.d(tag, "new bounds, new search...")
            val bounds = map?.projection!!.visibleRegion
            MapBoundsSearch.updateBounds(bounds)
            val params = MapBoundsSearch.parameters()
            params.indirizzoPerDisplay = pickedStreet
            params.indirizzoPerEtichettaSalvataggio = null
            params.comune = null
            params.codiceAsta = null
            params.numeroProcedura = null
            filtersApplied = false
            search()
        } else {
            filtersApplied = false
        }
        pickedStreet = null
    }

    @Suppress("DEPRECATION")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            // Removing the pending runnable first leaves only one search queued. Several results
            // within 750 ms end in a single search.
            if (requestCode == 13467) {
                // run the search again after a short delay
                mainHandler.removeCallbacks(searchRunnable)
                mainHandler.postDelayed(searchRunnable, 750)
            } else if (requestCode == SearchResultsFragment.getRequestCode()) {
                findToolbarTitle()?.let { titleView ->
                    var address: Address? = null
                    data?.let { intent ->
                        address =
                            intent.getParcelableExtra(PreferenceKeys.ExtraKeys.addressKey())
                    }
                    var title: String? = null
                    address?.let { addr ->
                        var centeredOnStreet = false
                        // A street-level address only updates the display address here. The search
                        // comes from the camera-idle call after the move, on the bounds around it.
                        if (addr.thoroughfare != null) {
                            map?.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    LatLng(
                                        addr.latitude,
                                        addr.longitude
                                    ), 15F
                                )
                            )
                            val addressLine = addr.getAddressLine(0)
                            MapBoundsSearch.parameters()
                                .indirizzoPerDisplay = addressLine
                            pickedStreet = addressLine
                            centeredOnStreet = true
                        }

                        // Without a street, the search uses comune and region at once. The flag is
                        // then set so the next camera-idle call clears it instead of running a
                        // second, bounds-based search.
                        if (!centeredOnStreet) {
                            MapBoundsSearch.parameters()
                                .comune = addr.locality
                            MapBoundsSearch.parameters()
                                .regione = addr.adminArea
                            search()
                            filtersApplied = true

                            val location = LatLng(
                                addr.latitude,
                                addr.longitude
                            )
                            map?.moveCamera(
                                CameraUpdateFactory.newLatLngZoom(
                                    location,
                                    14F
                                )
                            )
                            MapBoundsSearch.onLocationSelected(location)
                        }
                        val addressLine = addr.getAddressLine(0)
                        title = addressLine
                        MapBoundsSearch.parameters().indirizzoPerDisplay = addressLine
                    }
                    // With no address returned, the title falls back to the generic search label.
                    titleView.text = title ?: requireContext().resources.getString(R.string.search_address)
                }
            }
        }
    }

    override fun bindViews() {
        // The map fragment is created once. Later bindViews calls keep the existing map and its
        // listeners.
        if (mapFragment == null) {
            mapFragment = SupportMapFragment.newInstance()
            childFragmentManager.beginTransaction().replace(R.id.map_container, mapFragment!!).commit()
            mapFragment?.getMapAsync { onMapReady(it) }
        }
    }

}
