package app.search

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion

object SearchSingletons: SearchRepository() {

    fun updateBounds(region: VisibleRegion?) {
        // A null region throws here; all four bounds are overwritten together.
        searchParameters.latitudineNW = region!!.q.o
        searchParameters.longitudineNW = region.q.p
        searchParameters.latitudineSE = region.p.o
        searchParameters.longitudineSE = region.p.p
    }

    fun onLocationSelected(address: LatLng?) {
    }
}
