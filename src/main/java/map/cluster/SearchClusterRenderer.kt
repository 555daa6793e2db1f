/*
 * Draws the markers of a clustered map of search results: clusters show their item count, and
 * single items show an icon chosen by the result's type. A chosen cluster or item can be switched
 * to a highlighted look. Each of the four looks pairs an inflated layout with an IconGenerator,
 * and a render fills the layout's label or image and then turns it into a bitmap. The render
 * callbacks also point each search result at either its cluster or its own item. selectItem and
 * resetSelectionIcons swap the marker icons of the one remembered selection.
 */
package map.cluster

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.google.maps.android.ui.IconGenerator
import com.elmebex.astegiudiziarie.R.id
import com.elmebex.astegiudiziarie.comms.model.TipologiaBene.TYPE
import com.elmebex.astegiudiziarie.R

class SearchClusterRenderer(
    private val context: Context, map: GoogleMap, clusterManager: ClusterManager<SearchClusterItem>
) : DefaultClusterRenderer<SearchClusterItem>(context, map, clusterManager) {
    private val tag = SearchClusterRenderer::class.java.simpleName
    /**
     * The later init block binds each generator to one of the inflated views below, and makeIcon
     * draws whatever that view shows at that moment.
     */
    private val clusterItemIconGenerator: IconGenerator? = IconGenerator(context)
    private val clusterIconGenerator: IconGenerator? = IconGenerator(context)
    private val selectedItemIconGenerator: IconGenerator? = IconGenerator(context)
    private val selectedClusterIconGenerator: IconGenerator? = IconGenerator(context)
    private val inflater: LayoutInflater? = LayoutInflater.from(context)

    init {
        BitmapDescriptorFactory.fromResource(2131166015)
    }

    @SuppressLint("InflateParams")
    private val clusterView: View? = inflater!!.inflate(R.layout.cluster_marker_view, null, false)

    @SuppressLint("InflateParams")
    private val clusterItemView: View? = inflater!!.inflate(R.layout.cluster_item_marker_view, null, false)

    @SuppressLint("InflateParams")
    private val selectedClusterView = inflater!!.inflate(R.layout.cluster_marker_selected_view, null, false)

    @SuppressLint("InflateParams")
    private val selectedItemView = inflater!!.inflate(R.layout.cluster_item_marker_selected_view, null, false)

    /**
     * The one selection whose markers carry the highlighted icons; resetSelectionIcons reads it to
     * know which markers to restore.
     */
    private var selectedItem: SelectedMarker? = null

    /**
     * A facade to only export needed data to outsiders
     */
    class SelectedMarker(
        marker: Marker,
        private val item: SearchClusterItem? = null,
        private val cluster: Cluster<SearchClusterItem>? = null
    ) {
        /**
         * Either reference may be null, and selectItem and resetSelectionIcons act only on the
         * ones that are present.
         */
        fun getCluster(): Cluster<SearchClusterItem>? {
            return cluster
        }

        fun getItem(): SearchClusterItem? {
            return item
        }

    }

    override fun onBeforeClusterRendered(cluster: Cluster<SearchClusterItem>, markerOptions: MarkerOptions) {
        super.onBeforeClusterRendered(cluster, markerOptions)
        // Every cluster render shares this view, so the count must be written just before
        // makeIcon. For example, a cluster of 12 items sets the label to 12, and the bitmap shows
        // 12.
        val label = clusterView!!.findViewById<TextView>(id.label)
        label.text = cluster.size.toString()

        val icon = BitmapDescriptorFactory.fromBitmap(clusterIconGenerator!!.makeIcon())
        markerOptions.icon(icon)

    }

    /**
     * While items are grouped, each search result points at the cluster and not at the single
     * item. Only results that are not null get updated. Runs for a new cluster marker and for a
     * reused one alike.
     */
    override fun onClusterRendered(cluster: Cluster<SearchClusterItem>, marker: Marker) {
        super.onClusterRendered(cluster, marker)
        val items = cluster.items
        for (item in items) {
            item.searchResult?.clusterItem = null
            item.searchResult?.cluster = cluster
        }
    }

    /**
     * Drops the remembered selection without restoring icons, so a later resetSelectionIcons or
     * selectItem leaves the markers highlighted before this call as they are.
     */
    fun clearSelection() {
        selectedItem = null
    }

    fun getTag(): String {
        return tag
    }

    /**
     * Property initializers and init blocks run in declaration order, so this block must stay
     * below the inflated views it binds. The transparent background leaves only the layout itself
     * in each bitmap.
     */
    init {
        clusterIconGenerator!!.setContentView(clusterView!!)
        clusterIconGenerator.setBackground(
            ResourcesCompat.getDrawable(
                context.resources, android.R.color.transparent, null
            )
        )

        clusterItemIconGenerator!!.setContentView(clusterItemView!!)
        clusterItemIconGenerator.setBackground(
            ResourcesCompat.getDrawable(
                context.resources, android.R.color.transparent, null
            )
        )

        selectedClusterIconGenerator!!.setContentView(selectedClusterView)
        selectedClusterIconGenerator.setBackground(
            ResourcesCompat.getDrawable(context.resources, android.R.color.transparent, null)
        )

        selectedItemIconGenerator!!.setContentView(selectedItemView)
        selectedItemIconGenerator.setBackground(
            ResourcesCompat.getDrawable(context.resources, android.R.color.transparent, null)
        )
    }

    override fun onBeforeClusterItemRendered(clusterItem: SearchClusterItem, markerOptions: MarkerOptions) {
        super.onBeforeClusterItemRendered(clusterItem, markerOptions)

        // If getById yields null, the marker options keep the icon that the base class gave them.
        TYPE.getById(clusterItem.searchResult?.idTipologia)?.let {
            clusterItemView!!.findViewById<ImageView>(id.image)
                .setImageResource(it.markerIcon)

            val icon = BitmapDescriptorFactory.fromBitmap(clusterItemIconGenerator!!.makeIcon())
            markerOptions.icon(icon)
        }

        // Marks the result as shown on its own: the cluster link is cleared and the item link is
        // set, the reverse of onClusterRendered.
        clusterItem.searchResult?.cluster = null
        clusterItem.searchResult?.clusterItem = clusterItem
    }


    override fun onClusterItemRendered(clusterItem: SearchClusterItem, marker: Marker) {
        super.onClusterItemRendered(clusterItem, marker)
        // Storing the result as the marker's tag lets code that holds only the Marker get the
        // search result back.
        marker.tag = clusterItem.searchResult

        clusterItem.searchResult?.clusterItem = clusterItem
    }

    fun selectItem(selected: SelectedMarker) {
        // Restores the old selection first, while selectedItem still names it. Assigning the new
        // selection before this call would leave the old markers highlighted.
        resetSelectionIcons()

        selected.getCluster()?.let { cluster ->
            val clusterMarker = getMarker(cluster)

            selectedClusterView.findViewById<TextView>(id.label).
            text = cluster.items.size.toString()
            // When getMarker gives no marker, nothing is redrawn. An exception from setIcon is
            // logged as a warning, and the rest of the method still runs.
            clusterMarker?.let {
                try {
                    it.setIcon(
                        BitmapDescriptorFactory.fromBitmap(selectedClusterIconGenerator!!.makeIcon())
                    )
                } catch (e: Exception) {
                    Log.w(tag, e.message ?: "Error while setting icon")
                }
            }
        }

        selected.getItem()?.let { item ->
            val itemMarker = getMarker(item)

            // Items whose type lookup yields null keep their current icon.
            TYPE.getById(item.searchResult?.idTipologia)?.let {
                selectedItemView.findViewById<ImageView>(id.image)
                    .setImageResource(it.markerIcon)
                itemMarker?.let {
                    try {
                        it.setIcon(
                            BitmapDescriptorFactory.fromBitmap(selectedItemIconGenerator!!.makeIcon())
                        )
                    } catch (e: Exception) {
                        Log.w(tag, e.message ?: "Error while setting icon")
                    }
                }
            }
        }

        // Remembered even when no icon changed, so the next reset still targets these markers.
        selectedItem = selected
    }

    fun resetSelectionIcons() {
        // Puts the normal cluster and item icons back on the remembered selection's markers and
        // rebuilds the count and type image as the render callbacks do. selectedItem itself is
        // kept.
        selectedItem?.getCluster()?.let { cluster ->
            val clusterMarker = getMarker(cluster)

            clusterView!!.findViewById<TextView>(id.label).
            text = cluster.items.size.toString()
            clusterMarker?.let {
                try {
                    it.setIcon(
                        BitmapDescriptorFactory.fromBitmap(clusterIconGenerator!!.makeIcon())
                    )
                } catch (e: Exception) {
                    Log.w(tag, e.message ?: "Error while setting icon")
                }
            }
        }

        selectedItem?.getItem()?.let { item ->
            val itemMarker = getMarker(item)

            TYPE.getById(item.searchResult?.idTipologia)?.let {
                clusterItemView!!.findViewById<ImageView>(id.image)
                    .setImageResource(it.markerIcon)
                itemMarker?.let {
                    try {
                        it.setIcon(
                            BitmapDescriptorFactory.fromBitmap(clusterItemIconGenerator!!.makeIcon())
                        )
                    } catch (e: Exception) {
                        Log.w(tag, e.message ?: "Error while setting icon")
                    }
                }
            }
        }
    }
}
