package org.velvitia.kiosk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.view.WindowManager
import android.widget.EditText

/**
 * Night mode: when on, the app's window brightness is pushed down to nearly nothing and the status bar is set to
 * match. The setting persists in SharedPreferences and is applied to an activity via [applyToWindow].
 *
 * NOTE: screenBrightness is a WINDOW attribute, so this only dims/restores this app's own window -- it does not change
 * the global system brightness.
 */
object NightMode {

	private const val PREFS = "velvitia_night_mode"
	private const val KEY_ON = "on"

	/** Near-black window brightness while night mode is on. */
	private const val NIGHT_BRIGHTNESS = 0.05f

	/**
	 * Never set means false, so the app starts in day mode.
	 */
	fun isOn(context: Context): Boolean = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_ON, false)

	fun set(context: Context, on: Boolean) {
		// apply() writes to disk in the background, but isOn sees the new value immediately.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_ON, on).apply()
	}

	/** Applies the current night-mode state to [activity]'s window -- night = near-black, day = restore the default look. */
	fun applyToWindow(activity: Activity) {
		val on = isOn(activity)
		// The attributes must be set back on the window for the brightness change to take effect.
		activity.window.attributes = activity.window.attributes.apply {
			// BRIGHTNESS_OVERRIDE_NONE hands this window back to the system brightness instead of
			// a fixed level.
			screenBrightness = if (on) NIGHT_BRIGHTNESS else WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE
		}
		// Match the status bar: black while on, the normal accent color while off.
		activity.window.statusBarColor = if (on) Color.BLACK else activity.getColor(R.color.ff2_accent_dark)
	}

	/** Restyles an EditText's background/text/hint colors to match the currently-active (night or day) theme. */
	fun styleInput(input: EditText) {
		val on = isOn(input.context)
		input.setBackgroundResource(if (on) R.drawable.bg_ff2_input_night else R.drawable.bg_ff2_input)
		input.setTextColor(if (on) 0xFF8C8585.toInt() else 0xFF201E1D.toInt())
		// Hints reuse the text RGB at alpha 0x66, about 40% opacity.
		input.setHintTextColor(if (on) 0x668C8585 else 0x66201E1D)
	}

	/** The dialog theme that matches the current night-mode state. */
	fun dialogTheme(context: Context): Int =
		if (isOn(context)) R.style.ThemeOverlay_VelviTia_Dialog_Night else R.style.ThemeOverlay_VelviTia_Dialog
}
