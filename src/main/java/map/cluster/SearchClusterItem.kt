/*
 * A clustering map item that carries a position, title, snippet and an optional search result. The
 * no-argument constructor leaves every field null, and the three getters then throw on their !!
 * checks, so items passed to clustering need the full constructor.
 */
package map.cluster

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
import java.util.Objects

class SearchClusterItem() : ClusterItem {
    private var position: LatLng? = null
    private var title: String? = null
    private var snippet: String? = null
    var searchResult: MapSearchResult? = null
        private set

    constructor(position: LatLng, title: String, snippet: String, searchResult: MapSearchResult?) : this() {
        this.position = position
        this.title = title
        this.snippet = snippet
        this.searchResult = searchResult
    }

    override fun getPosition(): LatLng {
        return position!!
    }

    override fun getTitle(): String {
        return title!!
    }

    override fun getSnippet(): String {
        return snippet!!
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true

        // Compares exact classes, so a subclass instance is never equal to this one.
        if ( other?.javaClass != SearchClusterItem::class.java) return false

        other as SearchClusterItem

        if (position != other.position) return false
        if (title != other.title) return false
        if (snippet != other.snippet) return false
        if (searchResult != other.searchResult) return false

        return true
    }

    override fun hashCode(): Int {
        // Hashes the concatenated text of position, title and snippet and leaves searchResult out.
        // Equal items still get equal hashes, because equals checks those three fields too.
        return Objects.hashCode("$position$title$snippet")
    }

    companion object

}
