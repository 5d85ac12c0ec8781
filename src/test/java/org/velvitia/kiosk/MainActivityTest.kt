/*
 * Drives MainActivity under Robolectric, with a MockWebServer in place of the controller. Each
 * test scripts the server's answers by path, pairs with it, launches the activity and checks the
 * results through Robolectric shadows: the loaded URL, the bridges, dialogs, toasts, window
 * attributes and started intents. Work passed through inBackground finishes on IO, so those
 * results are waited for with await rather than a single idle.
 */
package org.velvitia.kiosk

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import androidx.work.WorkManager
import java.util.zip.ZipInputStream
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.json.JSONObject
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val server = MockWebServer()

    private fun MainActivity.view(id: Int): View = findViewById(id)
    private fun MainActivity.click(id: Int) = view(id).performClick().also { idle() }
    private fun loaded(activity: MainActivity) = shadowOf(activity.webView).lastLoadedUrl
    private fun iconOf(activity: MainActivity) =
        shadowOf((activity.view(R.id.nightButton) as android.widget.ImageButton).drawable).createdFromResId

    /**
     * Presses the positive button of the newest dialog: Speichern in the settings, Entsperren in
     * the PIN dialog and Installieren in the update offer.
     */
    private fun pressOk() = latestDialog().getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick().also { idle() }

    /**
     * Item indexes follow showSettings: 0 sends the report, 1 shares it and 2 checks for an
     * update.
     */
    private fun MainActivity.openSettingsItem(item: Int) {
        click(R.id.settingsButton)
        shadowOf(latestDialog()).clickOnItem(item)
    }

    @Test
    fun `start shows the controller with the bridges and starts the background jobs`() {
        val base = server.pair()
        val activity = launch()
        // The URL returned by pair is expected to be the first page the WebView loads.
        assertEquals(base, loaded(activity))
        val web = shadowOf(activity.webView)
        assertTrue(web.getJavascriptInterface("NativeLocationBridge") is NativeLocationBridge)
        assertTrue(web.getJavascriptInterface("NightModeBridge") is NightModeBridge)
        assertTrue(web.getJavascriptInterface("OfflineBridge") is OfflineBridge)
        assertEquals(NotificationPollService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
        // Nothing has been granted, so the start-up request must include POST_NOTIFICATIONS. That
        // holds only where the SDK is TIRAMISU or newer.
        assertTrue(Manifest.permission.POST_NOTIFICATIONS in shadowOf(activity).lastRequestedPermission.requestedPermissions)
        // FlightLogUploadWorker.schedule is expected to register exactly one unique work under
        // this name.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosForUniqueWork("flight-log-upload").get().size)
    }

    @Test
    fun `the settings save the controller address, which the page and the requests follow`() {
        server.pair()
        val activity = launch()
        activity.click(R.id.settingsButton)
        // The address ends in a slash; both the page that loads and the saved address drop it.
        val moved = server.url("/neu/").toString()
        (shadowOf(latestDialog()).view as EditText).setText(moved)
        pressOk()
        assertEquals(moved.trimEnd('/'), loaded(activity))
        assertEquals(moved.trimEnd('/'), ServerUrlPrefs.resolvedBaseUrl(activity))
    }

    @Test
    fun `the settings open only after the synced PIN`() {
        SettingsLockTest.relock()
        server.answer { if (it.path == "/app/config.json") reply("""{"settings_pin": ${pinBlock("1234")}}""") else null }
        server.pair()
        val activity = launch()
        // The PIN arrives with the config sync, so the lock is set only some time after launch.
        await("PIN synced") { SettingsLock.isLocked(app) }

        activity.click(R.id.settingsButton)
        (shadowOf(latestDialog()).view as EditText).setText("0000")
        pressOk()
        // tryUnlock runs on IO, so the toast appears only later. One wrong PIN gives "Falsche
        // PIN." rather than a lockout message.
        await("refusal") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("Falsche PIN.", ShadowToast.getTextOfLatestToast())

        activity.click(R.id.settingsButton)
        (shadowOf(latestDialog()).view as EditText).setText("1234")
        pressOk()
        await("settings") { shadowOf(latestDialog()).title != "PIN für die Einstellungen" }
        // The minute count comes from rounding up the remaining unlock time in showSettings.
        assertEquals("Einstellungen (noch 5 min entsperrt)", shadowOf(latestDialog()).title)
    }

    @Test
    fun `night mode dims the window and the dialogs from the rail and from the page`() {
        val activity = launch()
        activity.click(R.id.nightButton)
        // Night mode sets brightness to 0.05 and a black status bar, and switches the rail icon to
        // the day icon.
        assertEquals(0.05f, activity.window.attributes.screenBrightness)
        assertEquals(Color.BLACK, activity.window.statusBarColor)
        assertEquals(R.drawable.ic_day, iconOf(activity))
        activity.click(R.id.settingsButton)
        val input = shadowOf(latestDialog()).view as EditText
        // The settings address field and the dialog title style follow night mode, too.
        assertEquals(R.drawable.bg_ff2_input_night, shadowOf(input.background).createdFromResId)
        val title = latestDialog().context.obtainStyledAttributes(intArrayOf(android.R.attr.windowTitleStyle))
        assertEquals(R.style.VelviTia_Dialog_Title_Night, title.getResourceId(0, 0))

        (shadowOf(activity.webView).getJavascriptInterface("NightModeBridge") as NightModeBridge).setNight(false)
        idle()
        // After the page's bridge turns night mode off, the window goes back to no brightness
        // override and the accent status bar colour.
        assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, activity.window.attributes.screenBrightness)
        assertEquals(activity.getColor(R.color.ff2_accent_dark), activity.window.statusBarColor)
        assertEquals(R.drawable.ic_night, iconOf(activity))
    }

    @Test
    fun `the pocket card shows the synced guides and its badge until seen`() {
        val guides = """{"updated_at": "7", "guides": [{"title": "Akku kritisch", "steps": ["Landen", "Melden"]}]}"""
        server.answer { if (it.path == "/app/config.json") reply("""{"emergency_guides": $guides}""") else null }
        server.pair()
        val activity = launch()
        await("badge") { activity.view(R.id.pocketCardBadge).visibility == View.VISIBLE }

        activity.click(R.id.pocketCardButton)
        assertEquals(activity.getString(R.string.pocket_card), shadowOf(latestDialog()).title)
        // One guide with two steps is shown as its title and numbered lines.
        assertEquals("Akku kritisch\n1. Landen\n2. Melden", shadowOf(latestDialog()).message)
        // Opening the card marks the guides as seen, so the badge is hidden at once.
        assertEquals(View.GONE, activity.view(R.id.pocketCardBadge).visibility)
    }

    @Test
    fun `the page gets a location once the permission is granted`() {
        // Else the start-up request is still open and Android refuses the second one at once.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("NativeLocationBridge") as NativeLocationBridge
        bridge.requestLocation("c1")
        idle()
        val asked = shadowOf(activity).lastRequestedPermission
        assertTrue(Manifest.permission.ACCESS_FINE_LOCATION in asked.requestedPermissions)

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val locations = shadowOf(app.getSystemService(LocationManager::class.java))
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // One granted and one denied result must still lead to a location fix.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED))
        locations.simulateLocation(Location(LocationManager.GPS_PROVIDER).apply { latitude = 48.1; longitude = 11.5 })
        idle()
        // The page receives the callback id, latitude, longitude and a null error through this
        // guarded global function.
        assertEquals("window.__fireflight2NativeLocationResult && window.__fireflight2NativeLocationResult('c1', 48.1, 11.5, null);",
            shadowOf(activity.webView).lastEvaluatedJavascript)
    }

    @Test
    fun `offline mode runs on the synced bundle and shows what waits`() {
        val bundle = """{"operators": [{"id": "op1", "pin": ${pinBlock("4711")}}]}"""
        server.answer { if (it.path == "/app/offline-data.json") reply(bundle) else null }
        val base = server.pair()
        val activity = launch()
        val bridge = shadowOf(activity.webView).getJavascriptInterface("OfflineBridge") as OfflineBridge
        // The bundle is synced in the background, so the test waits until the bridge returns it.
        await("bundle") { bridge.getData().contains("op1") }
        assertTrue(bridge.verifyPin("op1", "4711"))

        bridge.saveState("""{"screen": "flug"}""")
        assertEquals("flug", JSONObject(bridge.getState()).getString("screen"))
        assertTrue(bridge.saveRecord("""{"client_id": "r1"}"""))
        idle()
        assertEquals(1, bridge.pendingCount())
        assertEquals(View.VISIBLE, activity.view(R.id.offlineIndicator).visibility)
        // A single saved record shows the indicator with the count "1".
        assertEquals("1", (activity.view(R.id.offlineCount) as android.widget.TextView).text)

        // The WebView is moved away first, so the reload done by goOnline shows up as a new
        // lastLoadedUrl.
        activity.webView.loadUrl("about:blank")
        bridge.goOnline()
        idle()
        assertEquals(base, loaded(activity))
    }

    @Test
    fun `the offline button syncs the waiting records and the indicator follows`() {
        server.answer { if (it.path == "/app/offline-sync") reply("{}") else null }
        server.pair()
        // This record carries an error field and is stored before launch, so the indicator is
        // visible from the start.
        OfflineStore.addRecord(app, """{"client_id": "r1", "error": "alt"}""")
        val activity = launch()
        assertEquals(View.VISIBLE, activity.view(R.id.offlineIndicator).visibility)

        activity.click(R.id.offlineButton)
        // The toast reports the count at the moment of the tap, before the sync runs.
        assertEquals(activity.getString(R.string.offline_pending, 1), ShadowToast.getTextOfLatestToast())
        runUniqueWork(OfflineSyncWorker.WORK_NAME)
        await("indicator") { activity.view(R.id.offlineIndicator).visibility == View.GONE }
        val sent = server.drain().single { it.path == "/app/offline-sync" }
        // The record is expected to reach the server without its error field.
        assertEquals("""{"client_id":"r1"}""", sent.body.readUtf8())
        assertEquals(0, OfflineStore.pendingCount(app))
    }

    @Test
    fun `the diagnostics report is sent when paired, else shared`() {
        AppLog.i(app, "Test", "vor dem Bericht")
        val activity = launch()
        // Before pairing, sending fails with a "nicht gekoppelt" message, while sharing still
        // builds the ZIP.
        activity.openSettingsItem(0)
        await("refusal") { ShadowToast.getTextOfLatestToast()?.contains("nicht gekoppelt") == true }
        activity.openSettingsItem(1)
        await("chooser") { shadowOf(app).peekNextStartedActivity() != null }
        val send = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The stream URI must carry the FileProvider authority, which is the application id
        // followed by ".fileprovider".
        assertEquals("org.velvitia.kiosk.fileprovider", send.getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri::class.java)!!.authority)

        server.answer { if (it.path == "/app/fehlerbericht") reply("{}") else null }
        server.pair()
        activity.openSettingsItem(0)
        await("sent") { ShadowToast.getTextOfLatestToast() == "Fehlerbericht gesendet." }
        val zip = ZipInputStream(server.drain().single { it.path == "/app/fehlerbericht" }.body.inputStream())
        val names = generateSequence { zip.nextEntry?.name }.toList()
        // The report ZIP holds bericht.txt first and then app.log.
        assertEquals(listOf("bericht.txt", "app.log"), names)
    }

    @Test
    fun `an update newer than this build is downloaded and handed to the installer`() {
        // The test expects 19 to count as current and 20 as newer, which means this build's
        // VERSION_CODE is 19. The relative "k.apk" resolves against /app/android-release.json to
        // /app/k.apk.
        var code = 19
        server.answer {
            when (it.path) {
                "/app/android-release.json" -> reply("""{"version_code": $code, "version_name": "0.7.0", "url": "k.apk"}""")
                "/app/k.apk" -> reply("APK")
                else -> null
            }
        }
        server.pair()
        val activity = launch()
        activity.openSettingsItem(2)
        await("current") { ShadowToast.getTextOfLatestToast() == "Die App ist aktuell (0.6.0)." }

        code = 20
        fun install(): Intent {
            activity.openSettingsItem(2)
            await("offer") { shadowOf(latestDialog()).title == "Update verfügbar" }
            pressOk()
            await("handed on") { shadowOf(app).peekNextStartedActivity() != null }
            return shadowOf(app).nextStartedActivity
        }
        // Installs are not yet allowed, so the first try opens the unknown-sources setting. After
        // setCanRequestPackageInstalls(true), the second try reaches the installer.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, install().action)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val install = install()
        assertEquals("application/vnd.android.package-archive", install.type)
        // The content URI handed to the installer must open the downloaded body, which here is
        // "APK".
        assertEquals("APK", app.contentResolver.openInputStream(install.data!!)!!.reader().readText())
    }
}
