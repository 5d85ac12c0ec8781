/*
 * Drives the location bridge found on the activity's WebView through three failure paths and reads
 * the JavaScript callback each one evaluates. Every callback carries the request id, two null
 * coordinates and an error code. The requests run one after another on one activity, and each
 * result is read before the next request, so each assertion sees only its own callback.
 */
package org.velvitia.kiosk

import android.Manifest
import android.content.pm.PackageManager
import android.location.LocationManager
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NativeLocationBridgeTest {
    @Test
    fun `the page is told when no provider, no fix or no permission gives a location`() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_COARSE_LOCATION)
        val activity = launch()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("NativeLocationBridge") as NativeLocationBridge
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        // Keeps only the text after the last "Result(", so a script ending in "Result('a', null,
        // null, 'unavailable');" yields "'a', null, null, 'unavailable');".
        fun result() = shadowOf(activity.webView).lastEvaluatedJavascript.substringAfterLast("Result(")

        // With both GPS and network disabled there is no provider to ask, and the expected answer
        // is 'unavailable'.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false)
        bridge.requestLocation("a")
        idle()
        assertEquals("'a', null, null, 'unavailable');", result())

        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
        bridge.requestLocation("b")
        // Network is on but no fix is ever delivered, so moving the main looper's clock 12 seconds
        // ahead must give 'timeout'.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals("'b', null, null, 'timeout');", result())

        activity.requestLocationPermissionForNativeBridge("c")
        // The activity gets a fine-location denial for request code 2 directly, and request 'c' is
        // expected to end with 'permission_denied'.
        activity.onRequestPermissionsResult(2, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        idle()
        assertEquals("'c', null, null, 'permission_denied');", result())
    }
}
