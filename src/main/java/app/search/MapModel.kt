package app.search

import androidx.lifecycle.ViewModel
import com.google.android.gms.maps.model.LatLngBounds

/**
 * State of the map screen that outlives its fragment's view: the part of the map last shown.
 */
class MapModel : ViewModel() {

    private var visibleBounds: LatLngBounds? = null

    fun setVisibleBounds(bounds: LatLngBounds) {
        visibleBounds = bounds
    }
}
