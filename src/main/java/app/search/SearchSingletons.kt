/*
 * Holds the shared search state in one process-wide object built on SearchRepository. Several
 * alias properties and methods return the same object or the same searchParameters. updateBounds
 * copies the map's visible corners into those parameters.
 */
package app.search

import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.VisibleRegion
import com.elmebex.astegiudiziarie.comms.model.SearchParameters

typealias MapBoundsSearch = SearchSingletons

object SearchSingletons: SearchRepository() {

    /**
     * Each alias returns this same object, so all three names share the same state.
     */
    val searchRepository get() = this
    val searchViewModel get() = this
    val repository get() = this

    fun current() = searchParameters
    fun currentSearch() = searchParameters
    fun parameters() = searchParameters
    fun searchParameters() = searchParameters
    /**
     * Java callers see this method as replaceSearchParameters.
     */
    @JvmName("replaceSearchParameters") fun setSearchParameters(parameters: SearchParameters) {
        searchParameters = parameters
    }
    fun saveCurrentSearch(callback: (Boolean) -> Unit) = saveSearch(callback)

    fun updateBounds(region: VisibleRegion?) {
        // The region must not be null, or !! throws; farLeft gives the north-west corner and
        // nearRight the south-east one.
        searchParameters.latitudineNW = region!!.farLeft.latitude
        searchParameters.longitudineNW = region.farLeft.longitude
        searchParameters.latitudineSE = region.nearRight.latitude
        searchParameters.longitudineSE = region.nearRight.longitude
    }

    fun onLocationSelected(address: LatLng?) {
    }
}
