package org.velvitia.kiosk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface

import androidx.core.content.ContextCompat

import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority

/**
 * JavaScript bridge that exposes native location access to the web UI.
 *
 * Uses Google Play Services' fused provider when available, otherwise [android.location], and delivers the
 * one-shot result back into the page as a JavaScript call.
 */
class NativeLocationBridge(private val activity: MainActivity) {

	companion object {
		/**
		 * Bounds both the fused request duration and the LocationManager timeout.
		 */
		private const val TIMEOUT_MS = 12_000L
	}

	/** Called by the web UI to request a single location fix for [callbackId]. */
	@JavascriptInterface
	fun requestLocation(callbackId: String) {
		// JavascriptInterface calls arrive on a WebView background thread, so the permission
		// check, the permission dialog and the provider setup all move to the UI thread.
		activity.runOnUiThread {
			if (!hasPermission()) {
				// Ask Android for permission first.
				activity.requestLocationPermissionForNativeBridge(callbackId)
				return@runOnUiThread
			}
			proceedWithLocationRequest(callbackId)
		}
	}

	/**
	 * Starts the actual location lookup for [callbackId], also used to continue a request that was waiting on the
	 * permission dialog.
	 */
	fun proceedWithLocationRequest(callbackId: String) {
		if (isGooglePlayServicesAvailable()) {
			requestViaFusedLocationProvider(callbackId)
		} else {
			requestViaLocationManager(callbackId)
		}
	}

	/**
	 * Used when the permission dialog returns without a grant.
	 */
	fun reportPermissionDenied(callbackId: String) {
		deliverError(callbackId, "permission_denied")
	}

	/**
	 * Either fine or coarse permission is enough to attempt a fix.
	 */
	private fun hasPermission(): Boolean =
		ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) ==
			PackageManager.PERMISSION_GRANTED ||
			ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) ==
			PackageManager.PERMISSION_GRANTED

	private fun isGooglePlayServicesAvailable(): Boolean {
		val status = GoogleApiAvailability.getInstance()
			.isGooglePlayServicesAvailable(activity)
		return status == ConnectionResult.SUCCESS
	}

	@Suppress("MissingPermission")
	private fun requestViaFusedLocationProvider(callbackId: String) {
		try {
			val client = LocationServices.getFusedLocationProviderClient(activity)
			val request = CurrentLocationRequest.Builder()
				.setPriority(Priority.PRIORITY_HIGH_ACCURACY)
				.setDurationMillis(TIMEOUT_MS)
				.build()
			client.getCurrentLocation(request, null)
				.addOnSuccessListener { location ->
					if (location != null) {
						deliverSuccess(callbackId, location.latitude, location.longitude)
					} else {
						// A null fix means the fused request ended without a location. It falls
						// through to LocationManager instead of reporting an error, so the page
						// can wait 12 s plus 12 s, about 24 s, in total.
						requestViaLocationManager(callbackId)
					}
				}
				.addOnFailureListener {
					// Fall back to plain LocationManager if fused provider itself fails.
					requestViaLocationManager(callbackId)
				}
		} catch (error: SecurityException) {
			deliverError(callbackId, "permission_denied")
		}
	}

	@Suppress("MissingPermission")
	private fun requestViaLocationManager(callbackId: String) {
		val manager = activity.getSystemService(Context.LOCATION_SERVICE) as LocationManager

		// Use whichever of GPS and network is enabled; the first fix from any of them wins.
		val candidates = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
		val providers = candidates.filter { manager.isProviderEnabled(it) }

		// With neither provider enabled, fail at once rather than waiting for the timeout.
		if (providers.isEmpty()) {
			deliverError(callbackId, "unavailable")
			return
		}

		try {
			val handler = Handler(Looper.getMainLooper())
			// The timeout and every provider listener share this flag. All of them run on the main
			// looper, so whichever sets it first is the single result the callback gets; later
			// ones return without acting.
			var delivered = false
			val listeners = mutableListOf<LocationListener>()

			val timeoutRunnable = Runnable {
				if (!delivered) {
					delivered = true
					stopAllListeners(listeners, manager)
					deliverError(callbackId, "timeout")
				}
			}

			for (providerName in providers) {
				val listener = object : LocationListener {
					override fun onLocationChanged(location: Location) {
						if (delivered) return
						delivered = true
						// Cancel the pending timeout and stop the other provider's listener, so
						// nothing fires after this result.
						handler.removeCallbacks(timeoutRunnable)
						stopAllListeners(listeners, manager)
						deliverSuccess(callbackId, location.latitude, location.longitude)
					}
				}
				listeners += listener
				manager.requestSingleUpdate(providerName, listener, Looper.getMainLooper())
			}

			// Posted only after every listener is registered; a SecurityException above skips it
			// and reports permission_denied instead.
			handler.postDelayed(timeoutRunnable, TIMEOUT_MS)
		} catch (error: SecurityException) {
			deliverError(callbackId, "permission_denied")
		}
	}

	private fun stopAllListeners(listeners: List<LocationListener>, manager: LocationManager) {
		for (listener in listeners) {
			manager.removeUpdates(listener)
		}
	}

	/**
	 * evaluateJavascript runs on the UI thread. The && guard skips the call if the page has not
	 * defined the result handler.
	 */
	private fun deliverSuccess(callbackId: String, lat: Double, lon: Double) {
		activity.runOnUiThread {
			activity.webView.evaluateJavascript(
				"window.__fireflight2NativeLocationResult && " +
					"window.__fireflight2NativeLocationResult('$callbackId', $lat, $lon, null);",
				null
			)
		}
	}

	/**
	 * Same handler as success, with null coordinates and a reason string.
	 */
	private fun deliverError(callbackId: String, reason: String) {
		activity.runOnUiThread {
			activity.webView.evaluateJavascript(
				"window.__fireflight2NativeLocationResult && " +
					"window.__fireflight2NativeLocationResult('$callbackId', null, null, '$reason');",
				null
			)
		}
	}
}
