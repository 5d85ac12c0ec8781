package org.velvitia.kiosk

import android.content.Context
import android.content.SharedPreferences

/**
 * Persistentes Wasserzeichen (SharedPreferences, überlebt App-Neustarts).
 */
class NotificationPrefs(context: Context) {

    private val prefs: SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * This is null until the first successful poll, and empty if that poll saw no notification.
     * apply() writes asynchronously.
     */
    var lastSeenCreatedAt: String?
        get() = prefs.getString(KEY_LAST_SEEN, null)
        set(value) { prefs.edit().putString(KEY_LAST_SEEN, value).apply() }

    companion object {
        private const val PREFS_NAME = "velvitia_notifications"
        private const val KEY_LAST_SEEN = "last_seen_created_at"
    }
}
