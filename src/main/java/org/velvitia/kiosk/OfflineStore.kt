package org.velvitia.kiosk

import android.content.Context
import android.webkit.CookieManager
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * Speichert das vom Server geladene Offline-Bundle, den Offline-Zustand
 * der Web-View und die offline erfassten Flug-Einträge flach als JSON im
 * App-Speicher. Alle Dateizugriffe sind über ein gemeinsames Lock
 * serialisiert.
 */
object OfflineStore {
    private val lock = Any()
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .build()

    private fun dir(context: Context) = File(context.filesDir, "offline").apply { mkdirs() }
    private fun dataFile(context: Context) = File(dir(context), "data.json")
    private fun recordsFile(context: Context) = File(dir(context), "records.json")
    private fun stateFile(context: Context) = File(dir(context), "state.json")

    fun data(context: Context): String = synchronized(lock) {
        dataFile(context).let { if (it.isFile) it.readText() else "{}" }
    }

    /** Bundle vom Server holen (nur mit Geräte-Session) und speichern.
     * Fehler werden stillschweigend ignoriert. */
    fun refresh(context: Context) {
        val base = ServerUrlPrefs.resolvedBaseUrl(context)
        // Without a cookie, or one lacking rc_device_token, no request is sent and the stored
        // bundle stays unchanged.
        val cookie = CookieManager.getInstance().getCookie(base) ?: return
        if (!cookie.contains("rc_device_token=")) return
        val request = Request.Builder()
            .url("$base/app/offline-data.json")
            .header("Cookie", cookie)
            .header("X-VelviTia-Client", "android")
            .header("Accept", "application/json")
            .build()
        try {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return
                val json = response.body?.string() ?: return
                // Parsing throws on a body that is not a JSON object, so a broken response never
                // overwrites the stored bundle; the catch below keeps the previous file.
                JSONObject(json) // Validierung
                synchronized(lock) { dataFile(context).writeText(json) }
            }
        } catch (e: Exception) {
            // Bundle bleibt auf dem letzten gespeicherten Stand
        }
    }

    /** PIN gegen das gespeicherte Bundle prüfen (PBKDF2WithHmacSHA256,
     * 256 Bit, Iterationen aus dem Bundle), ohne Server-Roundtrip. */
    fun verifyPin(context: Context, operatorId: String, pin: String): Boolean {
        val operators = JSONObject(data(context)).optJSONArray("operators") ?: return false
        for (i in 0 until operators.length()) {
            val operator = operators.getJSONObject(i)
            if (operator.optString("id") != operatorId) continue
            // The first operator with a matching id decides the result. If it has no pin object,
            // the method returns false without searching further.
            val storedPin = operator.optJSONObject("pin") ?: return false
            val salt = hexToBytes(storedPin.optString("salt"))
            // If the bundle gives no iterations, 60000 is used. A 256-bit key is 32 bytes, which
            // is 64 hex characters.
            val spec = PBEKeySpec(pin.toCharArray(), salt, storedPin.optInt("iterations", 60000), 256)
            val hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(spec).encoded
            val derivedHex = hash.joinToString("") { "%02x".format(it) }
            // Lowercase hex strings are compared in constant time, so a stored hash in uppercase
            // never matches.
            return MessageDigest.isEqual(derivedHex.toByteArray(), storedPin.optString("hash").toByteArray())
        }
        return false
    }

    /**
     * Two hex characters make one byte, for example "0aff" gives 0x0a and 0xff. An odd trailing
     * character is ignored.
     */
    private fun hexToBytes(hex: String): ByteArray = ByteArray(hex.length / 2) {
        hex.substring(it * 2, it * 2 + 2).toInt(16).toByte()
    }

    fun state(context: Context): String = synchronized(lock) {
        stateFile(context).let { if (it.isFile) it.readText() else "{}" }
    }

    /** Offline-Zustand der Web-View speichern, damit er über einen
     * Neustart hinweg bleibt. */
    fun saveState(context: Context, json: String) {
        synchronized(lock) {
            JSONObject(json) // Validierung
            stateFile(context).writeText(json)
        }
    }

    fun records(context: Context): JSONArray = synchronized(lock) {
        // A missing file or one that is not a JSON array both give an empty list.
        runCatching { JSONArray(recordsFile(context).readText()) }.getOrDefault(JSONArray())
    }

    fun pendingCount(context: Context): Int = records(context).length()

    /** Einen offline erfassten Flug-Eintrag lokal an die gespeicherten
     * Einträge anhängen. */
    fun addRecord(context: Context, json: String) {
        // Invalid JSON throws here, before the lock is taken or anything is written.
        val entry = JSONObject(json)
        synchronized(lock) {
            // records() takes the same lock again. That works because the lock is reentrant for
            // the same thread.
            val all = records(context)
            all.put(entry)
            recordsFile(context).writeText(all.toString())
        }
        AppLog.i(context, "Offline", "Flug offline gespeichert (${entry.optString("client_id")})")
    }

    private fun update(context: Context, transform: (JSONArray) -> JSONArray) {
        synchronized(lock) {
            val file = recordsFile(context)
            // This re-reads the file under the lock, so entries added after the sync snapshot are
            // kept.
            file.writeText(transform(records(context)).toString())
        }
    }

    /**
     * Überträgt alle gespeicherten Flüge einzeln in Array-Reihenfolge.
     * Erfolgreich (2xx) übertragene Einträge werden gelöscht. Netzfehler
     * oder ein anderer HTTP-Status → stoppt sofort, Rest bleibt
     * gespeichert, `false` zurück (Worker retry). 422 → Server-Begründung
     * am Eintrag ablegen, Eintrag bleibt stehen, die folgenden werden
     * weiter verarbeitet.
     *
     * `true` zurück = kein Übertragungsfehler (auch ohne Geräte-Session)
     * — der Worker meldet Erfolg.
     */
    fun syncAll(context: Context): Boolean {
        val base = ServerUrlPrefs.resolvedBaseUrl(context)
        val cookie = CookieManager.getInstance().getCookie(base)
        // Returning true here stops the worker from retrying while the device has no session.
        if (cookie.isNullOrBlank()) return true // Gerät ohne Session — nichts zu tun.
        if (!cookie.contains("rc_device_token=")) return true
        // The loop walks this snapshot. Changes are written through update() against the current
        // file.
        val all = records(context)
        for (i in 0 until all.length()) {
            val entry = all.getJSONObject(i)
            val clientId = entry.optString("client_id")
            // `error` ist ein reines Sync-Metadaten-Feld — wird nicht mit hochgesendet.
            val payloadEntry = JSONObject(entry.toString()).apply { remove("error") }
            val request = Request.Builder()
                .url("$base/app/offline-sync")
                .header("Cookie", cookie)
                .header("X-VelviTia-Client", "android")
                .post(payloadEntry.toString().toRequestBody("application/json".toMediaType()))
                .build()
            try {
                client.newCall(request).execute().use { response ->
                    when {
                        response.isSuccessful -> {
                            update(context) { all ->
                                JSONArray().apply {
                                    for (j in 0 until all.length()) {
                                        // This removes every entry with this client_id, including
                                        // duplicates.
                                        if (all.getJSONObject(j).optString("client_id") != clientId) {
                                            put(all.getJSONObject(j))
                                        }
                                    }
                                }
                            }
                            AppLog.i(context, "Offline", "Flug übertragen ($clientId)")
                        }
                        response.code == 422 -> {
                            val reason = runCatching {
                                // If the body is not JSON the reason is empty. The entry stays and
                                // is sent again on every sync.
                                JSONObject(response.body?.string() ?: "{}").optString("error")
                            }.getOrDefault("")
                            update(context) { all ->
                                for (j in 0 until all.length()) {
                                    if (all.getJSONObject(j).optString("client_id") == clientId) {
                                        all.getJSONObject(j).put("error", reason)
                                    }
                                }
                                all
                            }
                            AppLog.w(context, "Offline", "Übertragung abgelehnt ($clientId): $reason")
                        }
                        else -> throw IOException("HTTP ${response.code}") // Rest beibehalten, Worker wiederholt
                    }
                }
            } catch (e: IOException) {
                AppLog.w(context, "Offline", "Übertragung später erneut", e)
                return false
            }
        }
        return true
    }
}
