/*
 * Shows the controller's web interface full-screen in a WebView, next to a rail of buttons for
 * night mode, the pocket card, waiting offline entries and the settings. onCreate registers three
 * JavaScript bridges, loads either the URL carried by the launching intent or the saved controller
 * address, and starts the notification service, the flight-log schedule, the diagnostics cleanup
 * and the start-up permission request. Slow work goes through inBackground, which runs it on
 * Dispatchers.IO inside the activity's MainScope and hands the result back to the main thread;
 * onDestroy cancels that scope. Location access for the page is a handshake: the bridge calls
 * requestLocationPermissionForNativeBridge, and onRequestPermissionsResult later resumes or
 * refuses the stored callback.
 */
package org.velvitia.kiosk

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.EditText
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.work.WorkManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.velvitia.kiosk.databinding.ActivityMainBinding

/**
 * Kiosk-Bildschirm: die Web-Oberfläche des Controllers vollflächig in der
 * WebView, daneben die Seitenleiste (Nachtmodus, Taschenkarte,
 * Offline-Einträge, Einstellungen). Startet beim Anlegen die
 * Hintergrund-Jobs.
 */
class MainActivity : ComponentActivity() {

    companion object {
        const val EXTRA_OPEN_URL = "extra_open_url"
        /**
         * onRequestPermissionsResult acts only on REQUEST_LOCATION_PERMISSION; answers to the
         * start-up request are ignored.
         */
        private const val REQUEST_STARTUP_PERMISSIONS = 1
        private const val REQUEST_LOCATION_PERMISSION = 2
    }

    private lateinit var binding: ActivityMainBinding
    /**
     * The getter is public so the tests can read the WebView; it is assigned only in onCreate.
     */
    lateinit var webView: WebView
        private set
    private lateinit var locationBridge: NativeLocationBridge
    /**
     * Holds the callback id of the location request that is waiting for a permission answer. A
     * second request made before that answer overwrites the id, so only the newest id gets a
     * reply.
     */
    private var pendingLocationCallbackId: String? = null
    /**
     * Runs on the main dispatcher, so code after a withContext(Dispatchers.IO) block is back on
     * the UI thread. Cancelling it in onDestroy drops any pending result.
     */
    private val scope = MainScope()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        webView = binding.webView
        // Runs before the page loads, so the window and the rail icon match the saved mode from
        // the first frame.
        onNightModeChanged()

        // Kept in a field because onRequestPermissionsResult must later call back into this same
        // instance.
        locationBridge = NativeLocationBridge(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links stay inside the WebView.
        webView.webViewClient = WebViewClient()
        // These strings are the global object names the page's JavaScript calls, and the tests
        // look the bridges up by the same names.
        webView.addJavascriptInterface(locationBridge, "NativeLocationBridge")
        webView.addJavascriptInterface(NightModeBridge(this), "NightModeBridge")
        webView.addJavascriptInterface(OfflineBridge(this), "OfflineBridge")
        // An URL in the launching intent wins; otherwise the saved address or the build default is
        // used, with any trailing slash removed.
        loadPage(intent.getStringExtra(EXTRA_OPEN_URL) ?: ServerUrlPrefs.resolvedBaseUrl(this))

        binding.nightButton.setOnClickListener {
            NightMode.set(this, !NightMode.isOn(this))
            onNightModeChanged()
        }
        binding.pocketCardButton.setOnClickListener { showPocketCard() }
        binding.offlineButton.setOnClickListener {
            OfflineSyncWorker.enqueue(this)
            // The count is read when the button is tapped, before the enqueued sync has run, so it
            // shows what is still waiting.
            toast(getString(R.string.offline_pending, OfflineStore.pendingCount(this)))
        }
        binding.settingsButton.setOnClickListener { openSettings() }

        DiagnosticsReport.cleanup(this)
        startForegroundService(Intent(this, NotificationPollService::class.java))
        FlightLogUploadWorker.schedule(this)
        // The observer below calls refreshOfflineIndicator whenever the unique sync work changes
        // state.
        requestStartupPermissions()
        // The indicator drops its count once a sync run ends.
        WorkManager.getInstance(this).getWorkInfosForUniqueWorkLiveData(OfflineSyncWorker.WORK_NAME)
            .observe(this, MainActivityObserverAdapter { refreshOfflineIndicator() })
    }

    /** singleTop: an alert tapped while the kiosk is open opens its URL here. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Without this, a later getIntent() would still return the intent that first created the
        // activity.
        setIntent(intent)
        // An intent without the extra leaves the current page as it is.
        intent.getStringExtra(EXTRA_OPEN_URL)?.let { loadPage(it) }
    }

    override fun onResume() {
        super.onResume()
        scope.launch {
            // refreshOnResume does its file and network work on IO. The badge and the indicator
            // are refreshed only after it returns, back on the main thread, so they show its
            // result.
            withContext(Dispatchers.IO) { refreshOnResume(this@MainActivity) }
            refreshPocketCardBadge()
            refreshOfflineIndicator()
        }
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    /** Without a network the page comes from the WebView's cache, so its offline mode can run. */
    private fun loadPage(url: String) {
        // This only checks that some network is active, not that the controller can be reached.
        val online = getSystemService(ConnectivityManager::class.java)?.activeNetwork != null
        // LOAD_CACHE_ELSE_NETWORK uses a cached copy even when it is stale and goes to the network
        // only when nothing is cached.
        webView.settings.cacheMode = if (online) WebSettings.LOAD_DEFAULT else WebSettings.LOAD_CACHE_ELSE_NETWORK
        webView.loadUrl(url)
    }

    /** OfflineBridge.goOnline: the controller page afresh, from the network. */
    fun reloadOnline() {
        // Always loads the saved address, never a URL from an intent. loadPage checks the network
        // again to choose the cache mode.
        loadPage(ServerUrlPrefs.resolvedBaseUrl(this))
        refreshOfflineIndicator()
    }

    fun onNightModeChanged() {
        NightMode.applyToWindow(this)
        // The icon shows the mode a tap would switch to: the day icon while night mode is on.
        binding.nightButton.setImageResource(if (NightMode.isOn(this)) R.drawable.ic_day else R.drawable.ic_night)
    }

    fun refreshOfflineIndicator() {
        val count = OfflineStore.pendingCount(this)
        // A count of 0 hides the indicator; a count of 3 shows it with the text "3".
        binding.offlineIndicator.visibility = if (count > 0) View.VISIBLE else View.GONE
        binding.offlineCount.text = count.toString()
    }

    private fun refreshPocketCardBadge() {
        binding.pocketCardBadge.visibility = if (EmergencyGuides.hasUpdate(this)) View.VISIBLE else View.GONE
    }

    private fun showPocketCard() {
        // Each guide becomes its title followed by numbered steps, and guides are separated by a
        // blank line. For example, "Akku kritisch" with steps Landen and Melden gives "Akku
        // kritisch\n1. Landen\n2. Melden".
        val text = EmergencyGuides.load(this).guides.joinToString("\n\n") { guide ->
            guide.title + guide.steps.withIndex().joinToString("") { "\n${it.index + 1}. ${it.value}" }
        }
        dialog()
            .setTitle(R.string.pocket_card)
            .setMessage(text.ifEmpty { "Noch keine Taschenkarte vom Controller geladen." })
            .setPositiveButton(android.R.string.ok, null)
            .show()
        // The guides are marked as seen as soon as the card is shown, so the refresh after it
        // hides the badge.
        EmergencyGuides.markSeen(this)
        refreshPocketCardBadge()
    }

    /**
     * Every dialog built here takes its theme from NightMode, so dialogs follow the night setting.
     */
    private fun dialog() = AlertDialog.Builder(this, NightMode.dialogTheme(this))

    private fun toast(text: String) = Toast.makeText(this, text, Toast.LENGTH_LONG).show()

    private fun input(type: Int) = EditText(this).apply {
        inputType = type
        NightMode.styleInput(this)
    }

    /** Network and file work on Dispatchers.IO, its result back on the main thread. */
    private fun <T> inBackground(work: () -> T, then: (T) -> Unit) {
        // work runs on IO and then on the main thread. If the scope has been cancelled, then never
        // runs.
        scope.launch { then(withContext(Dispatchers.IO) { work() }) }
    }

    /**
     * Rounds up to whole seconds: 1 ms shows 1 s, 1000 ms shows 1 s and 1001 ms shows 2 s.
     */
    private fun blockedMessage(ms: Long) = "Zu viele Fehlversuche – noch ${(ms + 999) / 1000} s gesperrt."

    /** Die Einstellungen öffnen sich nur nach der richtigen PIN, solange eine gesetzt ist. */
    private fun openSettings() {
        // With no PIN set, or while an earlier unlock is still valid, the settings open directly.
        // return with a Unit call just ends the method.
        if (!SettingsLock.isLocked(this) || SettingsLock.isUnlocked()) return showSettings()
        val blocked = SettingsLock.blockedForMs(this)
        // While a lockout is running no PIN dialog is shown, only the remaining time.
        if (blocked > 0) return toast(blockedMessage(blocked))
        val pin = input(InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD)
        dialog()
            .setTitle("PIN für die Einstellungen")
            .setView(pin)
            .setPositiveButton("Entsperren") { _, _ ->
                // The PIN hash takes up to 120,000 PBKDF2 rounds, too long for the main thread.
                inBackground({ SettingsLock.tryUnlock(this, pin.text.toString()) }) { unlocked ->
                    if (unlocked) {
                        showSettings()
                    } else {
                        // The lockout is read again after the failed try, because that try may
                        // have started one.
                        val left = SettingsLock.blockedForMs(this)
                        toast(if (left > 0) blockedMessage(left) else "Falsche PIN.")
                    }
                }
            }
            .setNegativeButton("Abbrechen", null)
            .show()
    }

    private fun showSettings() {
        val address = input(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI).apply {
            setText(ServerUrlPrefs.resolvedBaseUrl(this@MainActivity))
        }
        val title = getString(R.string.settings_button_description)
        // Rounds up to whole minutes: 1 ms gives 1 min and 240,001 ms gives 5 min. The test
        // expects "noch 5 min" right after an unlock.
        val minutes = (SettingsLock.unlockRemainingMs() + 59_999) / 60_000
        dialog()
            .setTitle(if (SettingsLock.isUnlocked()) "$title (noch $minutes min entsperrt)" else title)
            .setView(address)
            .setItems(arrayOf("Fehlerbericht senden", "Fehlerbericht teilen", "Nach Update suchen")) { _, which ->
                when (which) {
                    // The index follows the order of the array; every other index, which here can
                    // only be 2, runs the update check.
                    0 -> sendDiagnostics()
                    1 -> shareDiagnostics()
                    else -> checkForUpdate()
                }
            }
            .setPositiveButton("Speichern") { _, _ ->
                ServerUrlPrefs.setBaseUrl(this, address.text.toString())
                // The new address takes effect at once, because the page reloads from it.
                reloadOnline()
            }
            .setNegativeButton("Schließen", null)
            .show()
    }

    /**
     * The toast shows the success text or the exception's message, with a fixed text when that
     * message is null.
     */
    private fun sendDiagnostics() = inBackground({ sendDiagnosticsResult(this) }) { result ->
        toast(result.fold({ "Fehlerbericht gesendet." }, { it.message ?: "Fehlerbericht nicht gesendet." }))
    }

    private fun shareDiagnostics() = inBackground({ buildDiagnosticsZipResult(this) }) { result ->
        result.onSuccess { zip ->
            val uri = FileProvider.getUriForFile(this, AppUpdater.FILE_PROVIDER_AUTHORITY, zip)
            val send = Intent(Intent.ACTION_SEND)
                .setType("application/zip")
                .putExtra(Intent.EXTRA_STREAM, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            startActivity(Intent.createChooser(send, "Fehlerbericht teilen"))
        }.onFailure { toast("Fehlerbericht nicht erstellt: ${it.message}") }
    }

    /**
     * The address is read inside the IO block. A null release means nothing newer, and install
     * failures are the only outcome that shows a toast.
     */
    private fun checkForUpdate() =
        inBackground({ checkForUpdateResult(ServerUrlPrefs.resolvedBaseUrl(this)) }) { result ->
            result.onSuccess { release ->
                if (release == null) return@onSuccess toast("Die App ist aktuell (${BuildConfig.VERSION_NAME}).")
                dialog()
                    .setTitle("Update verfügbar")
                    .setMessage("Version ${release.versionName} installieren?")
                    .setPositiveButton("Installieren") { _, _ ->
                        inBackground({ installUpdateResult(this, release) }) { installed ->
                            installed.onFailure { toast("Update fehlgeschlagen: ${it.message}") }
                        }
                    }
                    .setNegativeButton("Später", null)
                    .show()
            }.onFailure { toast("Update-Suche fehlgeschlagen: ${it.message}") }
        }

    private fun requestStartupPermissions() {
        val wanted = mutableListOf<String>()
        // Storage access is asked for only when isDjiPilotInstalled reports that app present and
        // the permission is still missing.
        if (FlightLogUploadWorker.isDjiPilotInstalled(this) && !FlightLogUploadWorker.hasStoragePermission(this)) {
            wanted += Manifest.permission.READ_EXTERNAL_STORAGE
        }
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU), so nothing is
        // asked for on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            wanted += Manifest.permission.POST_NOTIFICATIONS
        }
        // All wanted permissions go into one request, and none is made when the list is empty.
        if (wanted.isNotEmpty()) requestPermissions(wanted.toTypedArray(), REQUEST_STARTUP_PERMISSIONS)
    }

    /** NativeLocationBridge asks here; the answer continues or ends its request. */
    fun requestLocationPermissionForNativeBridge(callbackId: String) {
        pendingLocationCallbackId = callbackId
        requestPermissions(
            arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION),
            REQUEST_LOCATION_PERMISSION,
        )
    }

    @Deprecated("Deprecated in Java")
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        if (requestCode != REQUEST_LOCATION_PERMISSION) return
        val callbackId = pendingLocationCallbackId ?: return
        // Cleared before calling the bridge, so a repeated result cannot answer the same callback
        // twice.
        pendingLocationCallbackId = null
        // One granted permission is enough. The result [GRANTED, DENIED] for fine and coarse
        // location still goes ahead.
        if (grantResults.any { it == PackageManager.PERMISSION_GRANTED }) {
            locationBridge.proceedWithLocationRequest(callbackId)
        } else {
            locationBridge.reportPermissionDenied(callbackId)
        }
    }
}
