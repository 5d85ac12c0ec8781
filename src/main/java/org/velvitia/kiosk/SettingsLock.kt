/*
 * Keeps a settings-PIN policy in private SharedPreferences and an unlock deadline in memory.
 * refresh fetches the server config over the device-token cookie, saves the emergency guides, and
 * then either writes or clears the salt, hash, iteration count and relock minutes. tryUnlock
 * derives a PBKDF2 hash from the entered PIN and compares it with the stored hash. A match sets
 * the deadline that isUnlocked and unlockRemainingMs read, while wrong PINs are counted in
 * preferences and lead to a timed block.
 */
package org.velvitia.kiosk

import android.content.Context
import android.webkit.CookieManager
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/** Client-side mirror of the server settings-PIN policy plus the unlock
 *  window. The PIN hash itself lives in SharedPreferences (synced from
 *  /app/config.json); unlocking is a local, short-lived in-memory window. */
object SettingsLock {
    private const val PREFS = "velvitia_settings_lock"

    private const val KEY_SALT = "salt"
    private const val KEY_HASH = "hash"
    private const val KEY_ITERATIONS = "iterations"
    private const val KEY_RELOCK_MINUTES = "relock_minutes"
    private const val KEY_FAILED = "failed_attempts"
    private const val KEY_BLOCKED_UNTIL = "blocked_until"

    private const val DEFAULT_RELOCK_MINUTES = 5

    private const val MAX_ATTEMPTS = 3
    private const val BLOCK_MS = 30_000L

    /**
     * Volatile so that a deadline set on one thread is seen by readers on another. It is never
     * persisted, so a new process starts with the window closed.
     */
    @Volatile
    private var unlockedUntil = 0L

    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    private fun prefs(context: Context) =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Reports only whether a PIN is configured, not whether the unlock window is currently open.
     */
    fun isLocked(context: Context) = prefs(context).getString(KEY_HASH, null) != null
    fun isUnlocked() = System.currentTimeMillis() < unlockedUntil

    fun unlockRemainingMs() = (unlockedUntil - System.currentTimeMillis()).coerceAtLeast(0L)

    fun blockedForMs(context: Context): Long {
        val until = prefs(context).getLong(KEY_BLOCKED_UNTIL, 0L)
        return (until - System.currentTimeMillis()).coerceAtLeast(0L)
    }

    /** Returns true and opens the unlock window on a correct PIN, and true when
     *  no PIN is configured at all; false on wrong PIN or while blocked. */
    fun tryUnlock(context: Context, pin: String): Boolean {
        val p = prefs(context)
        // With no PIN configured this returns true without setting unlockedUntil, so isUnlocked
        // stays false.
        val stored = p.getString(KEY_HASH, null) ?: return true
        // The block is checked before any hashing, so attempts made while blocked do not add to
        // the failure count.
        if (blockedForMs(context) > 0) return false

        val salt = hexToBytes(p.getString(KEY_SALT, "") ?: "")
        val iterations = p.getInt(KEY_ITERATIONS, 120_000)
        // Compares hex text rather than raw key bytes, so the stored hash must be in the same
        // lowercase hex form that derive produces.
        val hash = derive(pin, salt, iterations).toByteArray(Charsets.UTF_8)
        val expected = stored.toByteArray(Charsets.UTF_8)
        val ok = MessageDigest.isEqual(hash, expected)

        if (ok) {
            // Clamps the stored value, so 0 becomes 1 minute (60,000 ms) and 500 becomes 120
            // minutes (7,200,000 ms).
            val minutes = p.getInt(KEY_RELOCK_MINUTES, DEFAULT_RELOCK_MINUTES).coerceIn(1, 120)
            unlockedUntil = System.currentTimeMillis() + minutes * 60_000L
            p.edit().putInt(KEY_FAILED, 0).apply()
        } else {
            val failed = p.getInt(KEY_FAILED, 0) + 1
            val edit = p.edit().putInt(KEY_FAILED, failed)
            // On the third wrong PIN, failed is 3, so a 30,000 ms block is written and the counter
            // is reset to 0.
            if (failed >= MAX_ATTEMPTS) {
                edit.putLong(KEY_BLOCKED_UNTIL, System.currentTimeMillis() + BLOCK_MS)
                    .putInt(KEY_FAILED, 0)
            }
            edit.apply()
        }
        return ok
    }

    /** Pulls the current settings-PIN block (and emergency guides) from the server
     *  over the device-token cookie. Silent no-op without that cookie; errors keep
     *  the previously synced values. */
    fun refresh(context: Context) {
        val base = ServerUrlPrefs.resolvedBaseUrl(context)
        val cookie = CookieManager.getInstance().getCookie(base)
        // Without the device-token cookie, this returns before any request and leaves the stored
        // policy as it is.
        if (cookie == null || !cookie.contains("rc_device_token=")) return

        val request = Request.Builder()
            .url("$base/app/config.json")
            .header("Cookie", cookie)
            .header("X-VelviTia-Client", "android")
            .header("Accept", "application/json")
            .build()

        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return
                val raw = response.body?.string() ?: return
                val json = JSONObject(raw)
                EmergencyGuides.save(context, json.optJSONObject("emergency_guides"))

                val pin = json.optJSONObject("settings_pin")
                prefs(context).edit().apply {
                    // A config without settings_pin clears the hash, which makes isLocked false
                    // and tryUnlock accept any PIN.
                    if (pin == null) {
                        remove(KEY_SALT); remove(KEY_HASH); remove(KEY_ITERATIONS); remove(KEY_RELOCK_MINUTES)
                    } else {
                        // getString and getInt throw when a key is missing, so the pending edit is
                        // dropped and the old policy stays, although the guides are already saved.
                        putString(KEY_SALT, pin.getString("salt"))
                        putString(KEY_HASH, pin.getString("hash"))
                        putInt(KEY_ITERATIONS, pin.getInt("iterations"))
                        putInt(KEY_RELOCK_MINUTES, pin.optInt("relock_minutes", DEFAULT_RELOCK_MINUTES))
                    }
                }.apply()
            }
        } catch (e: Exception) {
            // Offline / transient errors keep previous policy values.
        }
    }

    private fun derive(pin: String, salt: ByteArray, iterations: Int): String {
        val spec = PBEKeySpec(pin.toCharArray(), salt, iterations, 256)
        val bytes = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded
        // Writes two lowercase hex digits per byte, so the 256-bit key becomes 64 characters.
        return bytes.joinToString("") { "%02x".format(it) }
    }

    private fun hexToBytes(hex: String): ByteArray {
        // Reads two characters per byte, so "0aff" gives the bytes 0x0a and 0xff, and an odd final
        // character is ignored.
        val out = ByteArray(hex.length / 2)
        for (i in out.indices) {
            out[i] = hex.substring(i * 2, i * 2 + 2).toInt(16).toByte()
        }
        return out
    }
}
