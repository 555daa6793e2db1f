/*
 * Shows the current bounds-search results on a Google map as clustered markers, with a bottom
 * sheet of mini-previews below. onAttach creates the map. onMapReady wires the cluster manager,
 * renderer and camera listeners, fits the camera to the results, and only then starts observing
 * MapBoundsSearch.searchResults. Each emission redraws the markers and refills the sheet through
 * collapseSheet and showResults. A user gesture or an address pick sets busy or selectionMode, and
 * the next camera idle writes the visible region into MapBoundsSearch and runs a new search,
 * closing the loop. The fragment shares state with its base class through busy, selectionMode,
 * lock, bottomSheetBehavior and miniPreviewAdapter.
 */
package app.search

import android.Manifest
import android.animation.Animator
import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.Address
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.gms.common.util.DeviceProperties
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.SupportMapFragment
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.Marker
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.snackbar.Snackbar
import com.google.android.libraries.places.api.Places
import com.google.android.libraries.places.api.net.PlacesClient
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.elmebex.astegiudiziarie.OIApplication
import com.elmebex.astegiudiziarie.R
import com.elmebex.astegiudiziarie.comms.helper.SchedaDettaglioModel
import com.elmebex.astegiudiziarie.comms.model.MapSearchResult
import com.elmebex.astegiudiziarie.ui.home.SchedaDettaglioActivity
import com.elmebex.astegiudiziarie.ui.home.SearchResultsFragment
import com.elmebex.astegiudiziarie.ui.zoom.AddressSearchActivity
import app.adapter.AddressSearchAdapter
import app.adapter.MiniPreviewAdapter
import constants.PreferenceKeys
import map.cluster.SearchClusterItem
import map.cluster.SearchClusterRenderer

/**
 * Open so that subclasses can override showResults and setupBottomSheet.
 */
open class MapResultsFragment : BaseSearchResultsFragment() {

	private val logTag = MapResultsFragment::class.java.simpleName
	/**
	 * Lazy and read from resources, so it must not be touched before the fragment is attached.
	 */
	val tabletFlag by lazy { DeviceProperties.isTablet(resources) }
	protected val analytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(requireContext()) }
	/**
	 * Scoped to this fragment; onCameraIdle hands it the visible bounds before each map-driven
	 * search.
	 */
	val mapModel : MapModel by lazy { ViewModelProvider(this).get(MapModel::class.java) }
	/**
	 * Clusters of up to this many items open the sheet with their results. Clusters with 81 to 100
	 * items zoom only if they are spread out. Larger clusters always zoom to their bounds.
	 */
	private val clusterSizeLimit = 80
	protected var googleMap: GoogleMap? = null
	/**
	 * Assigned in onMapReady together with clusterRenderer, so any path that reaches these before
	 * the map is ready throws UninitializedPropertyAccessException.
	 */
	private lateinit var clusterManager: ClusterManager<SearchClusterItem>
	private lateinit var clusterRenderer: SearchClusterRenderer
	private val placesClient: PlacesClient by lazy {
		Places.createClient(OIApplication.context)
	}
	/**
	 * When an address row is picked, the address fills the search view, the results list is hidden
	 * and the camera pans there over 100 ms.
	 */
	private val addressAdapter by lazy {
		AddressSearchAdapter(emptyArray(), { address ->
			searchView.setQuery(address.getAddressLine(0), false)
			searchView.isIconified = true
			requireView().findViewById<RecyclerView>(R.id.recycler_view_results)
					.visibility = View.GONE
			// Set before the pan so that the camera idle which follows takes the search branch of
			// onCameraIdle.
			selectionMode = true
			googleMap?.apply {
				animateCamera(CameraUpdateFactory.newLatLng(LatLng(address.latitude, address.longitude)), 100, null)
			}
		}, {}, requireActivity())
	}


	/**
	 * The owner is the fragment itself, not its view, so the observer outlives view recreation
	 * until onDetach removes it. fitBoundsToResults is the only caller.
	 */
	private fun observeSearchResults() {

		MapBoundsSearch.searchResults.observe(this@MapResultsFragment, Observer { resultData ->
			renderSearchResults(resultData)
		})
	}

	/**
	 * An empty array leaves the markers already on the map untouched, because showMarkers is not
	 * called.
	 */
	private fun renderSearchResults(resultData: Array<MapSearchResult>) {

		val newData = arrayListOf<SearchClusterItem>()

		if (resultData.isNotEmpty()) {
			for (sr in resultData) {
				if (sr.geolocalizzato) {
					// A result flagged geolocalizzato must carry both coordinates, or the !!
					// throws.
					val pos = LatLng(sr.latitudine!!, sr.longitudine!!)
					val ci = SearchClusterItem(pos, "Titolo", "Snippet", sr)
					// This back-link lets onMiniPreviewSelected find the marker of a result picked
					// in the pager.
					sr.clusterItem = ci
					newData.add(ci)
				}
			}

			// A failure while drawing is logged and swallowed, so the map may keep stale or
			// partial markers.
			try {
				showMarkers(newData)
			} catch(e: Exception) {
				e.printStackTrace()
				Log.w(logTag, e.message ?: "Error while rendering markers")
			}
		}
	}

	/**
	 * Every path except the dialog's Cancel ends in requestPermissions.
	 * onRequestPermissionsResult, matched by requestCode, is therefore what shows or hides the
	 * my-location button.
	 */
	private fun requestLocationPermission() {

		if (ActivityCompat.checkSelfPermission(
						requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED) {

			if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
				AlertDialog.Builder(requireActivity())
						.setTitle(getString(R.string.location_permissions))
						.setMessage(getString(R.string.location_permissions_rationale_explanation))
						.setPositiveButton(android.R.string.ok) { _, _ ->
							requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
						}
						.setNegativeButton(android.R.string.cancel, null)
						.setCancelable(false)
						.show()
			} else {
				requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
			}
		} else {
			requestPermissions(arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), requestCode)
		}
	}

	/**
	 * The selection is cleared first so the renderer holds no highlighted marker for removed
	 * items. cluster() then redraws the now empty set.
	 */
	private fun clearMarkers() {

		clusterRenderer.clearSelection()
		clusterManager.clearItems()
		clusterManager.cluster()
	}

	private fun getResultsAdapterView(): AddressSearchAdapter {

		return addressAdapter
	}

	private fun setupResultsList() {

		// The address list starts hidden; the addressAdapter click handler hides it again after a
		// pick.
		requireView().findViewById<RecyclerView>(R.id.recycler_view_results).visibility = View.GONE
		val layoutManager = LinearLayoutManager(OIApplication.context)
		val recycler = requireView().findViewById<RecyclerView>(R.id.recycler_view_results)
		with(recycler) {
			setHasFixedSize(true)
			this.layoutManager = layoutManager
			addItemDecoration(DividerItemDecoration(this@MapResultsFragment.context, DividerItemDecoration.VERTICAL))
			adapter = getResultsAdapterView()
		}
	}

	private fun setupButtons() {

		// Hidden until showMarkers finds results without coordinates.
		requireView().findViewById<Button>(R.id.button_unlocalized).visibility = View.GONE
		requireView().findViewById<Button>(R.id.button_unlocalized).setOnClickListener {
			onUnlocalizedClick(it)
		}
		requireView().findViewById<ImageButton>(R.id.button_position_on_me).setOnClickListener {
			onMyLocationClick(it)
		}
	}

	/**
	 * Lists only the results without coordinates, with the sheet collapsed and no item focused.
	 */
	private fun onUnlocalizedClick(view: View?) {

		clusterRenderer.resetSelectionIcons()
		showResults(MapBoundsSearch.searchResults.value?.filter { !it.geolocalizzato } ?: emptyList(), BottomSheetBehavior.STATE_COLLAPSED, false)
	}

	private fun onMyLocationClick(view: View?) {

		// Without the permission, a tap does nothing. Without the GPS provider, only a snackbar is
		// shown.
		if (ContextCompat.checkSelfPermission(OIApplication.context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			//Get current location
			val locationManager = requireContext().getSystemService(Context.LOCATION_SERVICE) as LocationManager

			//Only if GPS is turned on, otherwise warn the user
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

				// A new client is built on each tap; lastLocation may deliver null, which
				// onCurrentLocation ignores.
				val locationClient = FusedLocationProviderClient(OIApplication.context)

				locationClient.lastLocation
						.addOnSuccessListener { currentLocation ->
							onCurrentLocation(currentLocation)
						}
						.addOnFailureListener { exception ->
							onLocationError(exception)
						}
			} else {
				Snackbar.make(
						requireView(),
						R.string.gps_disabled,
						Snackbar.LENGTH_LONG
				).show()
			}
		}
	}

	private fun onCurrentLocation(currentLocation: Location?) {

		// If the fragment is no longer in an activity, the location is dropped.
		activity?.runOnUiThread {
			//You got location. Animate to that location
			currentLocation?.let { animateToLocation(it) }
		}
	}

	private fun animateToLocation(currentLocation: Location) {

		googleMap?.apply {
			// Zooms to level 16.5 over 250 ms.
			animateCamera(
					CameraUpdateFactory.newLatLngZoom(
							LatLng(
									currentLocation.latitude,
									currentLocation.longitude), 16.5f), 250, null)
		}
	}

	private fun onLocationError(exception: Exception) {

		Log.w(logTag, "Cant get location ${exception.message}")
	}

	private fun initMapFragment() {

		// The transaction is committed asynchronously into R.id.map_container. getMapAsync then
		// delivers the map later through onMapReady.
		val mapFragment = SupportMapFragment.newInstance()
		val transaction = childFragmentManager.beginTransaction()
		transaction.replace(R.id.map_container, mapFragment).commit()
		mapFragment.getMapAsync { googleMap ->
			onMapReady(googleMap)
		}
	}

	/**
	 * Order matters here. The renderer needs the manager, the manager needs the renderer assigned
	 * before any clustering, and fitBoundsToResults runs last. The results observer therefore
	 * attaches only once every listener is wired. A null map makes the !! on googleMap throw.
	 */
	private fun onMapReady(googleMap: GoogleMap?) {

		Log.i(logTag, "map initialized")
		this@MapResultsFragment.googleMap = googleMap
		val ctx = requireContext()
		clusterManager = ClusterManager(ctx, this@MapResultsFragment.googleMap)
		clusterRenderer = SearchClusterRenderer(ctx, this@MapResultsFragment.googleMap!!, clusterManager)
		clusterManager.renderer = clusterRenderer
		// Enabling the my-location layer throws without the location permission. The error is
		// swallowed here, and onRequestPermissionsResult sets the layer again once the user
		// answers.
		try {
			this@MapResultsFragment.googleMap?.isMyLocationEnabled = true
		} catch (e: Exception) {
		}
		// Marker taps go to the cluster manager, which routes them to the cluster or item
		// listeners below.
		this@MapResultsFragment.googleMap?.setOnMarkerClickListener(clusterManager)
		this@MapResultsFragment.googleMap?.setOnMapClickListener {

			onMapTap(it)
		}

		//Renderer events
		clusterRenderer.setOnClusterClickListener {

			onClusterClick(it)
		}

		clusterManager.setOnClusterItemClickListener {

			onClusterItemClick(it)
		}

		this@MapResultsFragment.googleMap?.setOnCameraMoveStartedListener {

			onCameraMoveStarted(it)
		}

		this@MapResultsFragment.googleMap?.setOnCameraIdleListener {

			onCameraIdle()
		}

		fitBoundsToResults()
	}

	/**
	 * Clears the highlight and collapses the sheet. collapseSheet refills the pager with every
	 * result in view.
	 */
	private fun onMapTap(position: LatLng?) {

		clusterRenderer.resetSelectionIcons()
		bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
		collapseSheet()
	}

	/**
	 * Returns true, so the map does not run its default marker-tap behaviour. busy is cleared
	 * before any camera move, so the camera idle that follows a zoom here does not trigger a new
	 * search. For example, 95 items all within 30 m of the cluster centre give no camera move and
	 * no sheet.
	 */
	private fun onClusterClick(cluster: Cluster<SearchClusterItem>?): Boolean {

		busy = false
		// A null cluster throws here.
		if (cluster!!.size <= clusterSizeLimit) {
			busy = false
			// Each item must carry its result, as renderSearchResults sets it, or the !! throws.
			val data = cluster.items.map { it.searchResult!! }
			showResults(data, BottomSheetBehavior.STATE_EXPANDED, true)
			//Marker highlight
			val marker = clusterRenderer.getMarker(cluster)
			val selectedMarker = SearchClusterRenderer.SelectedMarker(marker, cluster = cluster)
			clusterRenderer.selectItem(selectedMarker)
		} else if (clusterSizeLimit + 1 <= cluster.size && cluster.size <= 100) {
			val data = cluster.items.map { it.searchResult!! }
			val boundsBuilder = LatLngBounds.builder()
			//Compute distances and bounds
			var maxDistance = 0.0f
			for (sr in data) {
				// distanceBetween writes the distance in metres into results[0].
				val results = FloatArray(3)
				Location.distanceBetween(cluster.position.latitude, cluster.position.longitude,
						sr.latitudine!!, sr.longitudine!!, results)
				if (results[0] > maxDistance) maxDistance = results[0]
				boundsBuilder.include(LatLng(sr.latitudine!!, sr.longitudine!!))
			}
			// Zooms to the items' bounds with 60 px padding over 150 ms, but only when the
			// farthest item is more than 50 m from the cluster centre.
			if (maxDistance > 50.0f) {

				busy = false
				googleMap?.animateCamera(
						CameraUpdateFactory.newLatLngBounds(
								boundsBuilder.build(),
								60),
						150,
						null
				)
			}
		} else {
			// Clusters above 100 items always zoom to the bounds of their item positions.
			val boundsBuilder = LatLngBounds.builder()
			cluster.items.forEach {
				boundsBuilder.include(it.position)
			}
			busy = false
			googleMap?.animateCamera(
					CameraUpdateFactory.newLatLngBounds(
							boundsBuilder.build(),
							60),
					150,
					null
			)
		}

		return true
	}

	/**
	 * Shows just this result. showResults has just set miniPreviewAdapter if it was null, so the
	 * cast below has an adapter. The pager is used when present, else the recycler.
	 */
	private fun onClusterItemClick(item: SearchClusterItem?): Boolean {

		busy = false
		// Shows only the tapped result. Its index is looked up in the adapter's items, which
		// showResults may have filtered to the visible region; indexOf gives -1 when the result is
		// absent.
		showResults(listOf(item!!.searchResult!!), BottomSheetBehavior.STATE_EXPANDED, true)
		//Scroll to corresponding mini-preview
		val adapter = miniPreviewAdapter!! as MiniPreviewAdapter
		val find = adapter.items.indexOf(item.searchResult)
		requireView().findViewById<ViewPager2>(R.id.mini_preview_phone_pager)
				?.let {vp2 -> vp2.setCurrentItem(find)
				} ?:
				requireView().findViewById<RecyclerView>(R.id.mini_preview_phone_recyclerview)?.let { rv ->
					when (val manager = rv.layoutManager) {
						is LinearLayoutManager -> manager.scrollToPositionWithOffset(find, 0)
						is GridLayoutManager -> manager.scrollToPositionWithOffset(find, 0)
					}
				}

		// On tablets, the selected preview is also highlighted in the adapter.
		if (DeviceProperties.isTablet(resources)) {
			(miniPreviewAdapter!! as MiniPreviewAdapter).highlightItem(find)
		}
		//Marker highlight
		val marker = clusterRenderer.getMarker(item)
		// The title and snippet are filled from the mini-preview before the marker is marked
		// selected, but only when the renderer returns a marker for the item.
		if (marker != null) {
			marker.snippet = item.searchResult?.miniPreview?.categoria
			marker.title = item.searchResult?.miniPreview?.indirizzo
			val selectedMarker = SearchClusterRenderer.SelectedMarker(marker, item = item)
			clusterRenderer.selectItem(selectedMarker)
		}

		return true
	}

	/**
	 * A gesture sets busy so that the next idle runs a search. Camera moves started by code clear
	 * it, and other reasons leave it unchanged.
	 */
	private fun onCameraMoveStarted(reason: Int) {

		//If the move involves user interaction, set flag. Otherwise, if initiated by code, reset it.
		when (reason) {
			GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE -> busy = true
			GoogleMap.OnCameraMoveStartedListener.REASON_API_ANIMATION -> busy = false
			GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION -> busy = false
			else -> {  } //Do nothing
		}
	}

	private fun onCameraIdle() {

		// The neither-flag branch below overwrites this text again with the saved address, or with
		// the prompt string when none is set.
		if (!selectionMode) {
			titleTextView?.setText(R.string.gps_position)
		}
		//Process only if we are coming from map user interaction
		if (!busy && !selectionMode) {
			titleTextView?.apply {
				text = MapBoundsSearch.searchParameters.indirizzoPerDisplay ?: getString(R.string.search_address)
				visibility = View.VISIBLE
			}
		} else {
			Log.d(logTag, "new bounds, new search...")
			//Update model
			mapModel.setVisibleBounds(googleMap?.projection!!.visibleRegion.latLngBounds)
			//Run new search with updated params (new bounds & reset filters)
			MapBoundsSearch.updateBounds(googleMap!!.projection.visibleRegion)
			val params = MapBoundsSearch.searchParameters
			// The address, comune, codiceAsta and numeroProcedura fields are cleared, because the
			// visible region now defines the search area.
			params.indirizzoPerDisplay = null
			params.indirizzoPerEtichettaSalvataggio = null
			params.comune = null
			params.codiceAsta = null
			params.numeroProcedura = null
			// Both flags are reset before startSearch, so a later idle with no gesture does not
			// search again.
			busy = false
			selectionMode = false
			startSearch()
		}
	}

	/**
	 * The map's own location button is turned off, because the layout's button_position_on_me is
	 * used instead.
	 */
	@SuppressLint("MissingPermission")
	override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults)
		if (requestCode == this.requestCode) {
			googleMap?.uiSettings?.isMyLocationButtonEnabled = false
			// An empty grant array, as from an interrupted request, changes only the map button
			// setting above.
			if (grantResults.isNotEmpty()) {
				if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					requireView().findViewById<ImageButton>(R.id.button_position_on_me).visibility = View.VISIBLE
					googleMap?.isMyLocationEnabled = true
				} else {
					requireView().findViewById<ImageButton>(R.id.button_position_on_me).visibility = View.GONE
					googleMap?.isMyLocationEnabled = false
					// The indefinite snackbar's OK runs the whole permission flow again through
					// onRetryPermission.
					Snackbar.make(
							requireView(),
							getString(R.string.gps_permissions_not_granted),
							Snackbar.LENGTH_INDEFINITE
					).setAction(android.R.string.ok
					) { onRetryPermission(it) }.show()
				}
			}
		}
	}

	override fun onResume() {
		super.onResume()

		// Refreshed on every resume. Tapping the title opens the address search, whose answer
		// returns in onActivityResult.
		titleTextView?.apply {
			text = MapBoundsSearch.searchParameters.indirizzoPerDisplay ?: getString(R.string.search_address)
			visibility = View.VISIBLE
			setOnClickListener {
				openAddressSearch(this)
			}
		}
	}

	private fun onRetryPermission(view: View) {

		requestLocationPermission()
	}

	private fun openAddressSearch(view: View) {

		// onActivityResult checks for this same request code.
		startActivityForResult(Intent(requireActivity(), AddressSearchActivity::class.java),
				SearchResultsFragment.getRequestCode()
		)
	}

	override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
		setHasOptionsMenu(true)
		return inflater.inflate(R.layout.map_search_results, container, false)
	}

	/**
	 * busy starts true. If fitBoundsToResults finds nothing to fit, it stays true, so the first
	 * camera idle searches the visible region. The sheet is set up before anything that reads
	 * bottomSheetBehavior.
	 */
	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		busy = true
		setupBottomSheet()
		requestLocationPermission()
		setupButtons()
		setupResultsList()
	}

	/**
	 * The unlocalized count comes from the current LiveData value, not from data. For example,
	 * with 12 results of which 3 lack coordinates, the button reads "3". collapseSheet then
	 * refills the pager with all results in view.
	 */
	private fun showMarkers(data: ArrayList<SearchClusterItem>) {

		clearMarkers()
		clusterManager.addItems(data)
		clusterManager.cluster()
		val unlocalizedCount = MapBoundsSearch.searchResults.value?.filter { !it.geolocalizzato }?.count() ?: 0
		if (unlocalizedCount > 0) {
			requireView().findViewById<Button>(R.id.button_unlocalized).text = "$unlocalizedCount"
			requireView().findViewById<Button>(R.id.button_unlocalized).visibility = View.VISIBLE
		} else {
			requireView().findViewById<Button>(R.id.button_unlocalized).visibility = View.GONE
		}
		collapseSheet()
		requireView().findViewById<ProgressBar>(R.id.progressBar).visibility = View.GONE
	}

	/**
	 * LatLngBounds.Builder.build() throws when no point was included, hence the boundsUpdateNeeded
	 * guard. If every result lacks coordinates, the saved map corners are used instead. The results
	 * observer is attached after the fit, or at once when there is nothing to fit.
	 */
	private fun fitBoundsToResults() {

		val searchResultsData = MapBoundsSearch.searchResults.value

		if (!searchResultsData.isNullOrEmpty()) {
			val builder = LatLngBounds.builder()
			var boundsUpdateNeeded = false
			for (data in searchResultsData) {
				if (data.geolocalizzato) {
					builder.include(LatLng(data.latitudine!!, data.longitudine!!))
					boundsUpdateNeeded = true
				}
			}
			//If all results are unlocalized, fit to the current bounds
			val mapPos = MapBoundsSearch.searchParameters.mapPosition
			if (!boundsUpdateNeeded && mapPos != null) {
				builder.include(mapPos.getNWCorner())
				builder.include(mapPos.getSECorner())
				boundsUpdateNeeded = true
			}
			if (boundsUpdateNeeded) {
				// Cleared so that the idle after the fit does not start another search. The fit
				// uses 120 px padding over 10 ms.
				busy = false
				googleMap?.animateCamera(
						CameraUpdateFactory.newLatLngBounds(
								builder.build(),
								120),
						10,
						object : GoogleMap.CancelableCallback {
							// A touch cancels the fit: the markers are drawn where the camera is.
							override fun onCancel() {
								observeSearchResults()
							}

							// The results observer is attached when the fit animation finishes,
							// so markers are drawn after the camera is placed.
							@SuppressLint("FragmentLiveDataObserve")
							override fun onFinish() {
								observeSearchResults()
							}
						}
				)
			} else {
				observeSearchResults()
			}
		} else {
			observeSearchResults()
		}
	}

	/**
	 * The result callback only hides the progress bar, and reads view safely in case the
	 * fragment's view is gone by then.
	 */
	private fun startSearch() {

		view?.findViewById<Button>(R.id.button_unlocalized)?.visibility = View.GONE
		view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
		MapBoundsSearch.search(MapBoundsSearch.searchParameters.copy()) { _ ->
			view?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.GONE
		}
	}

	/**
	 * With data null, every current result is shown and the dismiss button is invisible. With data
	 * given, only those results are shown and the button is visible. A collapsed sheet hides the
	 * button in both cases. Results with coordinates outside the visible region are dropped, and
	 * results without coordinates are appended after the sorted ones.
	 */
	open fun showResults(data: List<MapSearchResult>? = null, bottomSheetState: Int? = BottomSheetBehavior.STATE_EXPANDED, focusFirst: Boolean) {

		requireView().findViewById<ImageButton>(R.id.button_bottom_sheet_dismiss).setOnClickListener { this.onDismissClicked(it) }

		val toInflate: List<MapSearchResult>

		if (data == null) {
			requireView().findViewById<ImageButton>(R.id.button_bottom_sheet_dismiss).visibility = View.INVISIBLE
			toInflate = MapBoundsSearch.searchResults.value?.toList() ?: emptyList()
		} else {
			requireView().findViewById<ImageButton>(R.id.button_bottom_sheet_dismiss).visibility = View.VISIBLE
			toInflate = data
		}
		requireView().findViewById<ImageButton>(R.id.button_bottom_sheet_dismiss).visibility = if (bottomSheetState == BottomSheetBehavior.STATE_COLLAPSED) View.GONE else requireView().findViewById<ImageButton>(R.id.button_bottom_sheet_dismiss).visibility

		val unlocalized = toInflate.filter { !it.geolocalizzato }
		// Before the map is ready, googleMap is null, so every localized result is dropped and
		// only the unlocalized ones are listed.
		val localized = toInflate.filter { it.geolocalizzato && googleMap?.projection?.visibleRegion?.latLngBounds?.contains(it.coordinates) == true }
		//Ordino i localizzati dal più a nord al più a sud
		val sortedByPosition = arrayListOf<MapSearchResult>()
		// Latitude descending, then longitude descending on ties. For example, (45.5, 9.2), (45.5,
		// 9.0) and (44.0, 10.0) stay in that order.
		sortedByPosition.addAll(localized.sortedWith(Comparator { a, b ->
			compareValues(b.latitudine, a.latitudine).let {
				if (it == 0) 	compareValues(b.longitudine, a.longitudine)
				else it
			}
		}))
		sortedByPosition.addAll(unlocalized)

		requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone).visibility = View.VISIBLE
		val summary = buildResultsSummary(sortedByPosition, localized.size, unlocalized.size, focusFirst)
		requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone).findViewById<TextView>(R.id.results_count).text = summary
		if (bottomSheetState != null) bottomSheetBehavior.state = bottomSheetState
		if (data != null) {
			// Taken only when data is given; the base-class lock is held until the 500 ms state
			// animation ends.
			lock.lock()
			val ani = ObjectAnimator.ofInt(bottomSheetBehavior, "state",
					bottomSheetState ?: BottomSheetBehavior.STATE_EXPANDED)
			ani.addListener(object : Animator.AnimatorListener {

				override fun onAnimationStart(animation: Animator) {
				}

				// The animation does not repeat, so the lock is let go here when it ends (a
				// cancelled animation ends too).
				override fun onAnimationEnd(animation: Animator) {
					lock.unlock()
				}

				override fun onAnimationCancel(animation: Animator) {
				}

				override fun onAnimationRepeat(animation: Animator) {
					ani.addListener(object : Animator.AnimatorListener {

						override fun onAnimationStart(animation: Animator) {
						}

						override fun onAnimationEnd(animation: Animator) {
							lock.unlock()
						}

						override fun onAnimationCancel(animation: Animator) {
						}

						override fun onAnimationRepeat(animation: Animator) {
						}
					})
				}
			})
			ani.duration = 500
			ani.start()
		}

		// The first call creates the single MiniPreviewAdapter and attaches it to the pager; later
		// calls only swap its items. Callers that cast miniPreviewAdapter rely on this.
		if (miniPreviewAdapter == null) {

			// Clicking a preview whose urlSchedaDettagliata starts with "http" in any case opens
			// it in a new task. Any other preview loads the record by idLotto, which must be
			// non-null, and then opens the detail screen.
			val adapter = MiniPreviewAdapter(sortedByPosition) {
				Log.d(logTag, it.toString())
				if (it.miniPreview?.urlSchedaDettagliata?.startsWith("http", true) == true) {
					val intent = Intent(Intent.ACTION_VIEW)
							.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					startActivity(intent.setData(Uri.parse(it.miniPreview!!.urlSchedaDettagliata)))
				} else {
					SchedaDettaglioModel.getScheda(it.idLotto!!) { scheda, error ->
						if (error == null) {
							scheda?.miniPreview = it.miniPreview
							// The user may have left the screen before the answer came.
							if (view == null) return@getScheda
							startActivity(Intent(requireActivity(), SchedaDettaglioActivity::class.java))
						} else {
							// requireView throws if the view is gone when the error arrives, so
							// the exception is caught and printed.
							try {
								Snackbar.make(requireView(), error.toFullErrorString(), Snackbar.LENGTH_LONG).show()
							} catch (se: Exception) {
								se.printStackTrace()
							}
						}
					}
				}
			}
			// Only the pager receives the adapter; the recycler fallback in onClusterItemClick
			// scrolls without attaching one.
			requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone).findViewById<ViewPager2>(R.id.mini_preview_phone_pager)?.let {
				it.adapter = adapter
			}
			miniPreviewAdapter = adapter
		} else {
			(miniPreviewAdapter as MiniPreviewAdapter).apply { items = sortedByPosition
				notifyDataSetChanged()
			}
		}
	}

	/**
	 * Same effect as a tap on empty map: the highlight is cleared and the sheet collapses with all
	 * results.
	 */
	private fun onDismissClicked(view: View) {

		clusterRenderer.resetSelectionIcons()
		bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
		collapseSheet()
	}

	protected fun collapseSheet() {

		// The state is set directly before showResults, which sets it again and, with null data,
		// starts no animation.
		bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
		showResults(null, BottomSheetBehavior.STATE_COLLAPSED, false)
	}

	/**
	 * The camera is fitted to every result's coordinates with 60 px padding over 10 ms. The
	 * markers are cleared here and drawn again only when the observer delivers.
	 */
	override fun onFiltersApplied() {

		titleTextView?.text = MapBoundsSearch.searchParameters.indirizzoPerDisplay ?: getString(R.string.search_address)
		clearMarkers()
		val searchResultsData = MapBoundsSearch.searchResults.value

		if (!searchResultsData.isNullOrEmpty()) {
			val builder = LatLngBounds.builder()
			for (data in searchResultsData) {
				builder.include(data.coordinates)
			}
			googleMap?.animateCamera(
					CameraUpdateFactory.newLatLngBounds(
							builder.build(),
							60),
					10,
					null
			)
		}
	}

	override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {

		// Only a successful answer to openAddressSearch is handled.
		if (resultCode == Activity.RESULT_OK && requestCode == SearchResultsFragment.getRequestCode()) {
			var found = false
			data?.let { d ->
				d.getParcelableExtra<Address>(PreferenceKeys.ExtraKeys.address)?.let { addrFromIntent ->
					MapBoundsSearch.searchParameters.indirizzoPerDisplay = addrFromIntent.getAddressLine(0)
					MapBoundsSearch.searchParameters.indirizzoPerEtichettaSalvataggio = addrFromIntent.getAddressLine(0)
					// comune takes the first of street, locality and feature name that is
					// non-null. An address with no street but with locality "Roma" gives "Roma".
					MapBoundsSearch.searchParameters.comune = addrFromIntent.thoroughfare ?: addrFromIntent.locality ?: addrFromIntent.featureName
					// Set before the camera jump, so the following idle runs a search for the new
					// area. moveCamera is instant, at zoom 14.
					selectionMode = true
					val pos = LatLng(addrFromIntent.latitude, addrFromIntent.longitude)
					googleMap?.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 14f))
					MapBoundsSearch.onLocationSelected(pos)
					titleTextView?.let { tv ->
						tv.text = addrFromIntent.getAddressLine(0)
						// found is set only when the title view exists; otherwise the saved
						// display address is written through the null-safe call.
						found = true
					}
				}
			}
			if (!found) {
				titleTextView?.text = MapBoundsSearch.searchParameters.indirizzoPerDisplay ?: getString(R.string.search_address)
			}
		}
	}

	override fun onAttach(context: Context) {
		super.onAttach(context)
		// Each attach commits a fresh SupportMapFragment, replacing any previous one in the
		// container.
		initMapFragment()
	}

	override fun onDetach() {
		super.onDetach()
		//Flush callbacks
		MapBoundsSearch.searchResults.removeObservers(this)
	}

	override fun onStart() {
		super.onStart()
		// Logs a screen view on every start.
		analytics.logEvent(
				FirebaseAnalytics.Event.SCREEN_VIEW,
				bundleOf(
						FirebaseAnalytics.Param.SCREEN_NAME to "Risultati ricerca su mappa",
						FirebaseAnalytics.Param.SCREEN_CLASS to "MapResultsFragment"
				)
		)
	}

	protected open fun setupBottomSheet() {

		//Bottom sheet
		bottomSheetBehavior = BottomSheetBehavior.from(requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone))
		// On phones, expanding the sheet shows the dismiss button and re-applies the current pager
		// page as the selection. Any state other than expanded hides the button.
		bottomSheetBehavior.addBottomSheetCallback(object: BottomSheetBehavior.BottomSheetCallback() {

			override fun onStateChanged(bottomSheet: View, newState: Int) {

				if (newState == BottomSheetBehavior.STATE_EXPANDED) {
					if (!tabletFlag) {
						view?.findViewById<ImageButton>(R.id.button_bottom_sheet_dismiss)?.visibility = View.VISIBLE
						view?.findViewById<ViewPager2>(R.id.mini_preview_phone_pager)
								?.let { onMiniPreviewSelected(it.currentItem) }
					}
				} else {
					view?.findViewById<ImageButton>(R.id.button_bottom_sheet_dismiss)?.visibility = View.GONE
				}
			}

			override fun onSlide(bottomSheet: View, slideOffset: Float) {
			}
		})
		// Phones start collapsed and hideable, and their layout must contain the pager, because
		// findViewById is used without a null check. Tablets start expanded and not hideable in
		// landscape, and half-expanded and hideable in portrait.
		if (!tabletFlag) {
			bottomSheetBehavior.peekHeight =
					resources.getDimensionPixelOffset(R.dimen.bottom_sheet_peek_height)
			bottomSheetBehavior.state = BottomSheetBehavior.STATE_COLLAPSED
			bottomSheetBehavior.isHideable = true

			requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone)
					.findViewById<ViewPager2>(R.id.mini_preview_phone_pager)
					.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {

					override fun onPageSelected(position: Int) {
						super.onPageSelected(position)

						onMiniPreviewSelected(position)
					}
						})
		} else {
			if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {

				bottomSheetBehavior.peekHeight =
						resources.getDimensionPixelOffset(R.dimen.bottom_sheet_peek_height)
				bottomSheetBehavior.state = BottomSheetBehavior.STATE_EXPANDED
				bottomSheetBehavior.isHideable = false
			} else {
				bottomSheetBehavior.peekHeight =
						resources.getDimensionPixelOffset(R.dimen.bottom_sheet_peek_height)
				bottomSheetBehavior.state = BottomSheetBehavior.STATE_HALF_EXPANDED
				bottomSheetBehavior.isHideable = true
			}

			requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone)
					.findViewById<ViewPager2>(R.id.mini_preview_phone_pager)?.let {

						it.registerOnPageChangeCallback(object: ViewPager2.OnPageChangeCallback() {

					override fun onPageSelected(position: Int) {
						super.onPageSelected(position)

						onMiniPreviewSelected(position)
					}
						})
				}
		}
	}

	/**
	 * Moves the selection flag to the result at this pager position and refreshes the summary. The
	 * empty check must come before items[position], which would otherwise throw.
	 */
	protected fun onMiniPreviewSelected(position: Int) {

		var marker: Marker?
		val adapter = miniPreviewAdapter as MiniPreviewAdapter
		// Only the first result flagged selected is cleared before a new one is flagged.
		val currentSelection = MapBoundsSearch.searchResults.value?.firstOrNull { it.selected }
		if (currentSelection != null) currentSelection.selected = false
		if (adapter.items.isEmpty()) {
			requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone)
					.findViewById<TextView>(R.id.results_count).text = getString(R.string.no_results)
			return
		} else {
			val summary = if (adapter.items.size == 1) {
				getString(R.string.one_result)
			} else {
				val localized = adapter.items.filter { it.geolocalizzato }.count()
				val notLocalized = adapter.items.filter { !it.geolocalizzato }.count()
				buildResultsSummary(adapter.items, mapSearchResultsCount = localized, ungeolocalizedCount = notLocalized, true)
			}
			requireView().findViewById<LinearLayout>(R.id.bottom_sheet_phone)
					.findViewById<TextView>(R.id.results_count).text = summary
		}
		// position must be within adapter.items, as the pager supplies it.
		val resultData = adapter.items[position]
		if (resultData.geolocalizzato) {

			resultData.selected = true
			val selectedMarker: SearchClusterRenderer.SelectedMarker?
			if (resultData.cluster != null) {
				// Returns early if the renderer has no marker for the cluster.
				marker = clusterRenderer.getMarker(resultData.cluster) ?: return
				//if out of bounds...
				if (googleMap?.projection?.visibleRegion?.latLngBounds?.contains(marker.position) == false) {
					busy = false
					val pos = googleMap!!.projection.toScreenLocation(marker.position)
					pos.set(pos.x, pos.y + peekHeight)
					//Animate to the new position
					googleMap?.animateCamera(
							CameraUpdateFactory.newLatLng(
									googleMap!!.projection.fromScreenLocation(pos)
							), 125, null)
				}
				marker.snippet = resultData.miniPreview?.categoria
				marker.title = resultData.miniPreview?.indirizzo
				selectedMarker = SearchClusterRenderer.SelectedMarker(marker, cluster = resultData.cluster)
			} else {
				// A single result without a cluster item or a drawn marker returns early, leaving
				// it flagged selected. Otherwise it is always panned to, and its marker gets the
				// default icon.
				if (resultData.clusterItem == null) return
				marker = clusterRenderer.getMarker(resultData.clusterItem) ?: return
				busy = false
				val pos = googleMap!!.projection.toScreenLocation(marker.position)
				pos.set(pos.x, pos.y + peekHeight)
				googleMap?.animateCamera(
						CameraUpdateFactory.newLatLng(
								googleMap!!.projection.fromScreenLocation(pos)
						), 125, null)
				marker.snippet = resultData.miniPreview?.categoria
				marker.title = resultData.miniPreview?.indirizzo
				marker.setIcon(BitmapDescriptorFactory.defaultMarker())
				selectedMarker = SearchClusterRenderer.SelectedMarker(marker, item = resultData.clusterItem)
			}
			clusterRenderer.selectItem(selectedMarker)
		} else {
			//Highlight unlocalized button
			val scaleX = PropertyValuesHolder.ofFloat("scaleX", 1.2f)
			val scaleY = PropertyValuesHolder.ofFloat("scaleY", 1.2f)

			val anim = ObjectAnimator.ofPropertyValuesHolder(view?.findViewById<Button>(R.id.button_unlocalized), scaleX, scaleY)
			anim.duration = 150
			anim.repeatCount = 1
			anim.repeatMode = ValueAnimator.REVERSE
			anim.start()
		}
	}
}
