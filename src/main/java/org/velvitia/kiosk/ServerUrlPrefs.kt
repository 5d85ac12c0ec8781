package org.velvitia.kiosk

import android.content.Context

/** Die in den Einstellungen gesetzte Controller-Adresse (SharedPreferences). */
object ServerUrlPrefs {
    private const val PREFS = "velvitia_server"
    private const val KEY_BASE_URL = "base_url"

    /**
     * The saved address, else BuildConfig.SERVER_BASE_URL; never with a trailing slash, since
     * every caller appends "/path".
     */
    fun resolvedBaseUrl(context: Context): String =
        (context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_BASE_URL, null)
            ?: BuildConfig.SERVER_BASE_URL).trimEnd('/')

    /** A blank address removes the setting, so the build's default applies again. */
    fun setBaseUrl(context: Context, url: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().apply {
            if (url.isBlank()) remove(KEY_BASE_URL) else putString(KEY_BASE_URL, url.trim())
        }.apply()
    }
}
