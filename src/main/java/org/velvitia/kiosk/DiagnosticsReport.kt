/*
 * Builds a diagnostics report for on-site troubleshooting. summary() gathers device, network,
 * upload and settings state as German text lines. build() writes that text and the app log files
 * into a fresh ZIP in the cache, and upload() posts the ZIP to the server. markServerContact()
 * stores a timestamp that summary() shows later, and both cleanup() and build() prune the reports
 * folder. upload() needs the device-token cookie that summary() also uses to judge pairing, and it
 * deletes the ZIP only after a successful response.
 */
package org.velvitia.kiosk

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.os.PowerManager
import android.webkit.CookieManager
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Fehlerbericht für die Fehlersuche vor Ort:
 * sammelt Geräte-Zustand und App-Log als ZIP und sendet ihn – wenn
 * der Controller schon gekoppelt ist – direkt an den Server.
 */
object DiagnosticsReport {

    /**
     * One formatter with German locale, shared by every human-readable timestamp in the report.
     */
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY)

    /**
     * All report ZIPs live in this cache subfolder, and build() and cleanup() work only inside it.
     */
    private fun reportDir(context: Context) = File(context.cacheDir, "reports")

    /** Alte Berichte (älter als ein Tag) räumen. */
    fun cleanup(context: Context) {
        // Files last modified before now minus one day are deleted. If listFiles() returns null
        // because the folder is missing, nothing happens.
        val cutoff = System.currentTimeMillis() - 86_400_000L
        reportDir(context).listFiles()?.filter { it.lastModified() < cutoff }?.forEach { it.delete() }
    }

    /** Zeitpunkt des letzten erfolgreichen Serverkontakts. */
    private const val PREFS = "velvitia_diagnostics"
    private const val KEY_LAST_SERVER_OK = "last_server_ok"

    /**
     * Overwrites the single stored timestamp with the current time. summary() reads it back and
     * shows a stored 0 (never written) as "noch nie".
     */
    fun markServerContact(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putLong(KEY_LAST_SERVER_OK, System.currentTimeMillis()).apply()
    }

    /** Zustandsbericht (ohne Log) als Textzeilen. */
    fun summary(context: Context): String {
        val url = ServerUrlPrefs.resolvedBaseUrl(context)
        // The pairing state comes from the WebView cookie store: the device counts as coupled when
        // the cookie string for the base URL contains rc_device_token=. A null cookie gives false
        // through the == true comparison.
        val coupled =
            CookieManager.getInstance().getCookie(url)?.contains("rc_device_token=") == true
        val lastOk = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getLong(KEY_LAST_SERVER_OK, 0L)
        val uploadStatus = FlightLogUploadStore.status(context)
        // If the package lookup throws because the app is not installed, runCatching turns that
        // into null and the line reads "nicht installiert".
        val dji = runCatching {
            context.packageManager.getPackageInfo(FlightLogUploadWorker.DJI_PILOT_PACKAGE, 0).versionName
        }.getOrNull()
        // The lines are joined with \n, and the empty strings become blank lines that separate the
        // groups.
        return buildList {
            add("VelviTia-Fehlerbericht vom ${stamp.format(Date())}")
            add("")
            add("App-Version: ${BuildConfig.VERSION_NAME} (${BuildConfig.VERSION_CODE})")
            // Avoids repeating the maker. If MODEL already starts with MANUFACTURER (ignoring
            // case), only MODEL is printed, so maker "Acme" with model "ACME X1" gives "ACME X1"
            // rather than "Acme ACME X1".
            add("Gerät: ${if (Build.MODEL.startsWith(Build.MANUFACTURER, true)) Build.MODEL
            else "${Build.MANUFACTURER} ${Build.MODEL}"}")
            add("Android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
            add("DJI Pilot 2: ${dji ?: "nicht installiert"}")
            add("")
            add("Server-Adresse: $url")
            add("Gekoppelt: ${if (coupled) "ja" else "nein"}")
            add("Netz: ${networkDescription(context)}")
            add("Letzter erfolgreicher Serverkontakt: ${if (lastOk > 0) stamp.format(Date(lastOk)) else "noch nie"}")
            add("Energiesparmodus: ${if (context.getSystemService(PowerManager::class.java).isPowerSaveMode) "an" else "aus"}")
            add("")
            add("Flugaufzeichnungen hochgeladen: ${uploadStatus.uploaded}")
            // A negative pending count is shown as "unbekannt" rather than as a number.
            add("Flugaufzeichnungen offen: ${if (uploadStatus.pending >= 0) "${uploadStatus.pending}" else "unbekannt"}")
            add("Letzter Upload-Lauf: ${if (uploadStatus.lastRun > 0) stamp.format(Date(uploadStatus.lastRun)) else "noch nie"}")
            add("Letzter Upload-Hinweis: ${uploadStatus.lastError ?: "–"}")
            add("Speicherzugriff: ${if (FlightLogUploadWorker.hasStoragePermission(context)) "erlaubt" else "nicht erlaubt"}")
            add("")
            add("PIN-Sperre Einstellungen: ${if (SettingsLock.isLocked(context)) "aktiv" else "aus"}")
            add("Nachtmodus: ${if (NightMode.isOn(context)) "an" else "aus"}")
            add("Taschenkarte: ${EmergencyGuides.load(context).guides.size} Einträge gespeichert")
        }.joinToString("\n")
    }

    /**
     * Returns "unbekannt" without a ConnectivityManager and "keins" when the active network has no
     * capabilities. Otherwise the first matching transport wins, checked in the order Wi-Fi,
     * cellular, Ethernet, and any other transport reads "verbunden".
     */
    private fun networkDescription(context: Context): String {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return "unbekannt"
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return "keins"
        return when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WLAN"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Mobilfunk"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "LAN/USB"
            else -> "verbunden"
        }
    }

    /** Erzeugt das Berichts-ZIP im Cache-Ordner und liefert den Pfad. */
    @Throws(IOException::class)
    fun build(context: Context): File {
        // Creates the folder if needed and then deletes every file in it, so only the newest
        // report remains.
        val dir = reportDir(context).apply { mkdirs() }
        dir.listFiles()?.forEach { it.delete() }
        val zip = File(dir, "velvitia-fehlerbericht-${SimpleDateFormat("yyyyMMdd-HHmmss", Locale.GERMANY).format(Date())}.zip")
        // bericht.txt goes in first, then each file from AppLog.files under its own name. Two logs
        // with the same name make putNextEntry throw a ZipException, which is an IOException.
        ZipOutputStream(zip.outputStream()).use { out ->
            out.putNextEntry(ZipEntry("bericht.txt"))
            out.write(summary(context).toByteArray())
            out.closeEntry()
            for (log in AppLog.files(context)) {
                out.putNextEntry(ZipEntry(log.name))
                // Each log streams straight into the open entry, and its input is closed
                // afterwards.
                log.inputStream().use { it.copyTo(out) }
                out.closeEntry()
            }
        }
        return zip
    }

    /**
     * One client is shared by all uploads, and the longer write timeout gives time to send the
     * whole ZIP body.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build()

    /** Sendet den Bericht an den Server – nur wenn das Gerät gekoppelt ist. */
    @Throws(IOException::class)
    fun upload(context: Context, zip: File) {
        val url = ServerUrlPrefs.resolvedBaseUrl(context)
        val cookie = CookieManager.getInstance().getCookie(url)
        // Uses the same pairing test as summary(). Without the token cookie the upload is refused
        // before any network call, with a message pointing to sharing instead.
        if (cookie.isNullOrBlank() || !cookie.contains("rc_device_token=")) {
            throw IOException("Controller ist nicht gekoppelt – bitte „Teilen“ verwenden.")
        }
        // The whole cookie string is forwarded unchanged, so the device token reaches the server,
        // and the body is the raw ZIP file.
        val request = Request.Builder()
            .url("$url/app/fehlerbericht")
            .header("Cookie", cookie)
            .header("X-VelviTia-Client", "android")
            .header("X-App-Version", BuildConfig.VERSION_NAME)
            .post(zip.asRequestBody("application/zip".toMediaType()))
            .build()
        // The call is synchronous, so it must run off the main thread. use closes the response,
        // and any non-2xx status raises an IOException carrying the code.
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("Server antwortet mit HTTP ${resp.code}")
        }
        // This is reached only after success. On any exception the ZIP stays in the reports folder
        // until the next build() or cleanup().
        zip.delete()
    }
}
