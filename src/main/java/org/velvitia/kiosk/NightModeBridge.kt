package org.velvitia.kiosk

import android.webkit.JavascriptInterface

/**
 * JavaScript bridge exposing night mode (dim-to-black) to the WebView UI.
 *
 *   •  isNight(): boolean  -- reads the persisted setting
 *   •  setNight(on: boolean)  -- persists it and lets [MainActivity] react to the change
 *
 * See NightMode.kt for the persistence/apply details.
 */
class NightModeBridge(private val activity: MainActivity) {

	@JavascriptInterface
	fun isNight(): Boolean = NightMode.isOn(activity)

	@JavascriptInterface
	fun setNight(on: Boolean) {
		NightMode.set(activity, on)
		// Persisted before notifying, so onNightModeChanged reads the new value through
		// NightMode.isOn.
		activity.runOnUiThread { activity.onNightModeChanged() }
	}
}
