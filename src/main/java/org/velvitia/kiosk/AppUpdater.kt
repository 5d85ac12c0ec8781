package org.velvitia.kiosk

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.webkit.CookieManager
import androidx.core.content.FileProvider
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject

/**
 * Selbst-Update: fragt den Controller nach dem neuesten Android-Build
 * (GET /app/android-release.json), lädt die APK in den Cache und übergibt
 * sie dem Paket-Installer.
 */
object AppUpdater {

    /** The manifest's FileProvider, which shares the update APK and the diagnostics ZIP. */
    const val FILE_PROVIDER_AUTHORITY = "${BuildConfig.APPLICATION_ID}.fileprovider"

    /** The controller's newest build; [apkUrl] is absolute. */
    data class Release(val versionCode: Int, val versionName: String, val apkUrl: String)

    private val client = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    /** Same headers as the other controller calls; the device cookie where there is one. */
    private fun request(url: String): Request.Builder {
        val builder = Request.Builder().url(url).header("X-VelviTia-Client", "android")
        CookieManager.getInstance().getCookie(url)?.let { builder.header("Cookie", it) }
        return builder
    }

    /** Returns the release only when it is newer than this build; non-2xx throws. */
    @Throws(IOException::class)
    fun fetchNewerRelease(baseUrl: String): Release? {
        val call = request("$baseUrl/app/android-release.json").header("Accept", "application/json")
        client.newCall(call.build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val json = JSONObject(resp.body?.string() ?: "{}")
            // A relative url is resolved against the address that answered.
            val apkUrl = resp.request.url.resolve(json.getString("url"))
                ?: throw IOException("Ungültige APK-Adresse")
            val release = Release(json.getInt("version_code"), json.optString("version_name"), apkUrl.toString())
            return release.takeIf { it.versionCode > BuildConfig.VERSION_CODE }
        }
    }

    /** Lädt die APK nach cache/updates (dort teilt sie der FileProvider). */
    @Throws(IOException::class)
    fun download(context: Context, release: Release): File {
        val file = File(File(context.cacheDir, "updates").apply { mkdirs() }, "velvitia-${release.versionCode}.apk")
        client.newCall(request(release.apkUrl).build()).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("Leere Antwort")
            file.outputStream().use { body.byteStream().copyTo(it) }
        }
        return file
    }

    /**
     * Until the user lets this app install packages, that system setting opens instead; the
     * update is offered again on the next check.
     */
    fun install(activity: Activity, file: File) {
        if (!activity.packageManager.canRequestPackageInstalls()) {
            activity.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${activity.packageName}"))
            )
            return
        }
        val uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file)
        activity.startActivity(
            Intent(Intent.ACTION_VIEW)
                .setDataAndType(uri, "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        )
    }
}
