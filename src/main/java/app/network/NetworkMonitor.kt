/*
 * Tracks whether a cellular or Wi-Fi network is usable and tells registered listeners when that
 * changes. First access of the object registers it with ConnectivityManager and takes an initial
 * reading through refreshState. After that the system calls onAvailable, onLost and onUnavailable.
 * Each callback writes the shared state field and notifies listeners only when the value differs
 * from the previous one, so repeated events for the same state stay silent. refreshState
 * overwrites state without notifying anyone.
 */
package app.network

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import base.OIApplicationBase

object NetworkMonitor : ConnectivityManager.NetworkCallback() {

	val instance get() = this

	/**
	 * A request with several transport types matches a network that has any one of them.
	 */
	private val networkRequest : NetworkRequest = NetworkRequest.Builder()
		.addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
		.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
		.build()

	enum class NetworkState { CONNECTED, DISCONNECTED, UNAVAILABLE }
	/**
	 * This starting value is replaced when the init block's register call runs refreshState.
	 */
	private var state : NetworkState = NetworkState.CONNECTED

	interface NetworkListener {
		fun onNetworkAvailable(network: Network)
		fun onNetworkLost(network: Network?)
		fun onNetworkUnavailable()
	}
	private val listeners : MutableList<NetworkListener> = mutableListOf()
	fun addListener(listener: NetworkListener) {
		// A listener added twice is kept once, so it gets one call per change.
		if (!listeners.contains(listener)) {
			listeners.add(listener)
		}
	}

	fun clearListeners() {
		listeners.clear()
	}

	fun unregister(context: Context) {
		val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		cm.unregisterNetworkCallback(this)
	}

	fun register(context: Context) {
		val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		cm.registerNetworkCallback(networkRequest, this)
		refreshState()
	}

	override fun onAvailable(network: Network) {
		super.onAvailable(network)
		// For example, with state DISCONNECTED an onAvailable sets stateChanged to true and
		// notifies listeners. A second onAvailable for another network then finds CONNECTED and is
		// silent.
		var stateChanged = state != NetworkState.CONNECTED
		state = NetworkState.CONNECTED
		if (stateChanged) {
			listeners.forEach { listener -> listener.onNetworkAvailable(network) }
		}
	}

	override fun onLost(network: Network?) {
		super.onLost(network)
		var stateChanged = state != NetworkState.DISCONNECTED
		state = NetworkState.DISCONNECTED
		if (stateChanged) {
			listeners.forEach { listener -> listener.onNetworkLost(network) }
		}
	}

	override fun onUnavailable() {
		super.onUnavailable()
		var stateChanged = state != NetworkState.UNAVAILABLE
		state = NetworkState.UNAVAILABLE
		if (stateChanged) {
			listeners.forEach {listener -> listener.onNetworkUnavailable() }
		}
	}

	fun refreshState() : Boolean {
		val cm = OIApplicationBase.context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
		val allNetworks = cm.getAllNetworks()
		var hasWifiConnection = false
		var hasMobileConnection = false
		allNetworks.forEach { network ->
			val networkInfo = cm.getNetworkInfo(network)
			// A network counts only if its NetworkInfo reports it as connected. The "or" keeps the
			// flag true once any network of that type is connected.
			if (networkInfo.type == ConnectivityManager.TYPE_WIFI) {
				hasWifiConnection = hasWifiConnection or networkInfo.isConnected
			}
			if (networkInfo.type == ConnectivityManager.TYPE_MOBILE) {
				hasMobileConnection = hasMobileConnection or networkInfo.isConnected
			}
		}
		state = if (hasWifiConnection || hasMobileConnection) NetworkState.CONNECTED else NetworkState.DISCONNECTED
		return state == NetworkState.CONNECTED
	}

	fun onConnectionChanged() {
	}

	init {
		// This runs on first access of NetworkMonitor, so merely referencing the object registers
		// the callback.
		register(OIApplicationBase.context)
	}

}
