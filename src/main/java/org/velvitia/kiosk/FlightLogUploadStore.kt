package org.velvitia.kiosk

import android.content.Context
import android.content.SharedPreferences

/**
 * Persists which local flight-log files have already been uploaded, so the
 * uploader can skip them. Entries are "name|size", so a renamed or resized
 * file counts as new.
 */
object FlightLogUploadStore {

    private const val PREFS_NAME = "velvitia_flight_logs"
    private const val KEY_DONE = "done"
    private const val KEY_SERVER_SYNCED_FOR = "server_synced_for"
    private const val KEY_LAST_RUN = "last_run"
    private const val KEY_PENDING = "pending"
    private const val KEY_LAST_ERROR = "last_error"

    private fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * For example, "log.bin" of 2048 bytes gives "log.bin|2048".
     */
    fun key(name: String, size: Long): String = "$name|$size"

    fun done(context: Context): Set<String> =
        prefs(context).getStringSet(KEY_DONE, emptySet()) ?: emptySet()

    fun markDone(context: Context, keys: Collection<String>) {
        // An empty batch skips the write entirely.
        if (keys.isEmpty()) return
        // The stored set is copied before adding, because the set that getStringSet returns must
        // not be modified in place.
        val merged = done(context).toMutableSet()
        merged.addAll(keys)
        prefs(context).edit().putStringSet(KEY_DONE, merged).apply()
    }

    /** Replaces the stored set with exactly these keys. */
    fun replaceDone(context: Context, keys: Collection<String>) {
        prefs(context).edit().putStringSet(KEY_DONE, keys.toSet()).apply()
    }

    /** The base URL the set was last synced for (null = never). */
    fun serverSyncedFor(context: Context): String? =
        prefs(context).getString(KEY_SERVER_SYNCED_FOR, null)

    fun setServerSyncedFor(context: Context, baseUrl: String) {
        prefs(context).edit().putString(KEY_SERVER_SYNCED_FOR, baseUrl).apply()
    }

    fun recordRun(context: Context, pending: Int, error: String?) {
        // All three values go in one edit, so a reader sees them change together.
        prefs(context).edit()
            .putLong(KEY_LAST_RUN, System.currentTimeMillis())
            .putInt(KEY_PENDING, pending)
            .putString(KEY_LAST_ERROR, error)
            .apply()
    }

    data class Status(
        val uploaded: Int,
        val pending: Int,  // -1 = unknown (not yet run)
        val lastRun: Long, // 0 = never
        val lastError: String?,
    )

    /**
     * Before the first run, pending reads -1 and lastRun reads 0.
     */
    fun status(context: Context): Status {
        val p = prefs(context)
        return Status(
            uploaded = done(context).size,
            pending = p.getInt(KEY_PENDING, -1),
            lastRun = p.getLong(KEY_LAST_RUN, 0L),
            lastError = p.getString(KEY_LAST_ERROR, null),
        )
    }
}
