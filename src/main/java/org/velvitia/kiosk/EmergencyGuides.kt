/*
 * Keeps the last downloaded pocket card available offline in SharedPreferences. save() stores the
 * raw JSON with the sync time, and load() parses it leniently into Guide records. hasUpdate() and
 * markSeen() compare the payload's updated_at with the value last marked as seen.
 */
package org.velvitia.kiosk

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/** Offline-Cache der Taschenkarte. */
object EmergencyGuides {
    private const val PREFS = "velvitia_emergency_guides"
    private const val KEY_JSON = "payload"
    private const val KEY_SYNCED_AT = "synced_at"
    /**
     * Holds the updated_at string of the version last acknowledged through markSeen().
     */
    private const val KEY_SEEN = "seen_updated_at"

    data class Guide(val title: String, val steps: List<String>)
    data class Payload(val updatedAt: String?, val syncedAt: Long, val guides: List<Guide>)

    /**
     * A null payload is ignored and the previous cache stays. Otherwise the JSON replaces the
     * cache wholesale and the sync time is set to now.
     */
    fun save(context: Context, payload: JSONObject?) {
        if (payload == null) return
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_JSON, payload.toString())
            .putLong(KEY_SYNCED_AT, System.currentTimeMillis())
            .apply()
    }

    /** Neue Version seit dem letzten Anzeigen im Einsatz? */
    fun hasUpdate(context: Context): Boolean {
        val payload = load(context)
        // An empty guide list or a missing updated_at never counts as an update. Any other
        // difference from the seen value counts, including when nothing has been seen yet.
        if (payload.guides.isEmpty() || payload.updatedAt == null) return false
        return payload.updatedAt != context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_SEEN, null)
    }

    /**
     * Stores the current updated_at. A null value makes putString remove the key, so hasUpdate()
     * later compares against null.
     */
    fun markSeen(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SEEN, load(context).updatedAt)
            .apply()
    }

    fun load(context: Context): Payload {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Missing or unparsable stored JSON falls back to an empty object, so load() always
        // returns a Payload, which then has no guides.
        val json = runCatching {
            JSONObject(prefs.getString(KEY_JSON, null) ?: "{}")
        }.getOrElse { JSONObject() }
        val arr = json.optJSONArray("guides") ?: JSONArray()
        val guides = mutableListOf<Guide>()
        for (i in 0 until arr.length()) {
            // Entries that are not objects are skipped, missing steps give an empty list, and
            // optString turns a missing title into an empty string.
            val item = arr.optJSONObject(i) ?: continue
            val stepsArr = item.optJSONArray("steps") ?: JSONArray()
            val steps = mutableListOf<String>()
            for (s in 0 until stepsArr.length()) steps.add(stepsArr.optString(s))
            guides.add(Guide(title = item.optString("title"), steps = steps))
        }
        // An updated_at that is absent or JSON null becomes a Kotlin null, and syncedAt is 0 if
        // save() never ran.
        return Payload(
            updatedAt = if (json.isNull("updated_at")) null else json.optString("updated_at", null),
            syncedAt = prefs.getLong(KEY_SYNCED_AT, 0L),
            guides = guides,
        )
    }
}
