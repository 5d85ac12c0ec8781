package org.velvitia.kiosk

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.os.IBinder
import android.os.PowerManager
import android.webkit.CookieManager

import androidx.core.app.NotificationCompat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

class NotificationPollService : Service() {

    companion object {
        private const val SERVICE_CHANNEL_ID = "velvitia_service"
        private const val ALERT_CHANNEL_ID = "velvitia_alerts"
        private const val FOREGROUND_NOTIFICATION_ID = 1

        private const val POLL_INTERVAL_MS = 25_000L
        private const val SCREEN_OFF_INTERVAL_MS = 60_000L
        private const val MAX_INTERVAL_MS = 120_000L

        // Alle PIN_REFRESH_EVERY Polls Settings-Sperre und Offline-Daten erneut abgleichen.
        private const val PIN_REFRESH_EVERY = 12
    }

    private val job = Job()
    private val scope = CoroutineScope(Dispatchers.IO + job)
    private val apiClient = InboxApiClient()

    private lateinit var prefs: NotificationPrefs

    private lateinit var recordWatcher: FlightRecordWatcher
    private var pollLoopStarted = false
    private var failedPolls = 0
    private var pollCount = 0

    /**
     * CONFLATED keeps at most one pending wake signal, so a burst of screen-on or network events
     * wakes the loop only once, and trySend never blocks the receiver.
     */
    private val wakeUp = Channel<Unit>(Channel.CONFLATED)

    // Sofort nachpollen wenn der Bildschirm angeht oder ein Netz erreichbar wird.
    private val screenOnReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            wakeUp.trySend(Unit)
        }
    }
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            wakeUp.trySend(Unit)
            // A newly available network also triggers the upload of queued offline records.
            if (OfflineStore.pendingCount(this@NotificationPollService) > 0) OfflineSyncWorker.enqueue(this@NotificationPollService)
        }
    }

    override fun onCreate() {
        super.onCreate()
        prefs = NotificationPrefs(this)
        createNotificationChannels()

        recordWatcher = FlightRecordWatcher(this)
        recordWatcher.start()

        registerReceiver(screenOnReceiver, IntentFilter(Intent.ACTION_SCREEN_ON))
        runCatching {
            getSystemService(ConnectivityManager::class.java)
                .registerDefaultNetworkCallback(networkCallback)
        }
    }

    /**
     * Example with the screen on (base 25 s): 0 failures gives 25 s, 1 gives 50 s, 2 gives 100 s,
     * 3 or more would give 200 s but is capped at 120 s. With the screen off (base 60 s), one
     * failure already reaches the 120 s cap.
     */
    private fun nextIntervalMs(): Long {
        // Bildschirm aus: seltener pollen. Mit jedem fehlgeschlagenen Versuch
        // verdoppeln (backoff), gedeckelt – spart bei fehlender Verbindung.
        val interactive = getSystemService(PowerManager::class.java).isInteractive
        val base = if (interactive) POLL_INTERVAL_MS else SCREEN_OFF_INTERVAL_MS
        // The shift count is capped at 3 so the shift stays small however high failedPolls climbs.
        val backoff = base shl failedPolls.coerceAtMost(3)
        return backoff.coerceAtMost(MAX_INTERVAL_MS).coerceAtLeast(base)
    }

    private fun hasNetwork(): Boolean =
        getSystemService(ConnectivityManager::class.java)?.activeNetwork != null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        startForeground(FOREGROUND_NOTIFICATION_ID, buildForegroundNotification())

        // Each start request re-posts the foreground notification, but this flag keeps a second
        // poll loop from being launched.
        if (!pollLoopStarted) {
            pollLoopStarted = true
            scope.launch {
                while (isActive) {
                    poll()
                    // Schlaf bis zum naechsten Takt ODER bis ein Wecksignal
                    // (Bildschirm an / Netz da) kommt – je was zuerst eintrifft.
                    withTimeoutOrNull(nextIntervalMs()) { wakeUp.receive() }
                }
            }
        }

        // START_STICKY: Wenn das System den Dienst unter Speicherdruck abräumt,
        // wird er automatisch neu gestartet (ohne den letzten Intent).
        return START_STICKY
    }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onDestroy() {
        recordWatcher.stop()
        // Unregistering throws if the receiver is not registered, so failures here are ignored.
        runCatching { unregisterReceiver(screenOnReceiver) }
        runCatching {
            getSystemService(ConnectivityManager::class.java)
                .unregisterNetworkCallback(networkCallback)
        }
        job.cancel()
        super.onDestroy()
    }

    private fun poll() {
        // Ohne Verbindung gar nicht erst versuchen (spart Akkustrom).
        if (!hasNetwork()) return

        // Regelmaessig (alle PIN_REFRESH_EVERY Polls): Sperre und Offline-Daten
        // frisch ziehen und den Watcher erneut starten.
        val refreshCycle = pollCount % PIN_REFRESH_EVERY == 0
        pollCount++
        if (refreshCycle) {
            SettingsLock.refresh(this)
            OfflineStore.refresh(this)
            recordWatcher.start()
        }

        val baseUrl = ServerUrlPrefs.resolvedBaseUrl(this)
        // Without a session cookie this returns without counting a failure, so the interval does
        // not back off.
        val cookies = CookieManager.getInstance().getCookie(baseUrl) ?: return
        val inbox = apiClient.fetchInbox(baseUrl, cookies)

        if (inbox == null) {
            failedPolls++
            // Nicht jeden fehlgeschlagenen Poll loggen (Spam) – bei erstem und
            // dann in Zehnerschritten genuegt als Spur fuer Diagnose.
            if (failedPolls == 1 || failedPolls % 10 == 0) {
                AppLog.w(this, "Poll", "Postfach nicht erreichbar ($failedPolls×)")
            }
            return // offline / nicht eingeloggt – naechster Versuch nach Backoff
        }
        failedPolls = 0
        // Echter Kontakt zum Server gelungen → Zeitstempel fuer den Diagnose-Report.
        DiagnosticsReport.markServerContact(this)

        val lastSeen = prefs.lastSeenCreatedAt

        if (lastSeen == null) {
            // Erste Messung: aktuellsten Eintrag merken, aber nichts alertieren,
            // sonst wuerde die komplette Inbox-Historie auf einmal erscheinen.
            // An empty inbox leaves "" as the watermark, which every later notification passes.
            prefs.lastSeenCreatedAt = inbox.notifications.maxOfOrNull { it.createdAt } ?: ""
            return
        }

        // createdAt values are compared as strings, so the order holds only while all timestamps
        // share one sortable format.
        val fresh = inbox.notifications
            .filter { !it.read && it.createdAt > lastSeen }
            .sortedBy { it.createdAt } // aelteste zuerst; jede bekommt eine eigene Banner

        fresh.forEach { showAlert(it) }

        // The watermark moves past read notifications too, so they are never alerted later.
        val newestOverall = inbox.notifications.maxOfOrNull { it.createdAt }
        if (newestOverall != null && newestOverall > lastSeen) {
            prefs.lastSeenCreatedAt = newestOverall
        }
    }

    private fun showAlert(notification: InboxNotification) {
        val nm = getSystemService(NotificationManager::class.java)

        val openIntent = Intent(this, MainActivity::class.java).apply {
            flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP
            putExtra(MainActivity.EXTRA_OPEN_URL, notification.url)
        }
        // Extras do not tell PendingIntents apart, so the id hash is used as the request code to
        // keep one intent per notification. The same id reuses it, and FLAG_UPDATE_CURRENT
        // refreshes its URL.
        val pendingIntent = PendingIntent.getActivity(
            this,
            notification.id.hashCode(),
            openIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val builder = NotificationCompat.Builder(this, ALERT_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(notification.title)
            .setContentText(notification.body)
            .setAutoCancel(true)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_HIGH)

        // The same id hash as above, so a repeated notification id replaces its banner instead of
        // stacking.
        nm.notify(notification.id.hashCode(), builder.build())
    }

    private fun buildForegroundNotification(): Notification =
        NotificationCompat.Builder(this, SERVICE_CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.service_notification_title))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .build()

    private fun createNotificationChannels() {
        val nm = getSystemService(NotificationManager::class.java)

        // Niedrige Wichtigkeit: die permanente "laeuft"-Notification darf dem
        // Nutzer im Schacht nicht auf die Nerven gehen.
        nm.createNotificationChannel(
            NotificationChannel(
                SERVICE_CHANNEL_ID,
                getString(R.string.service_channel_name),
                NotificationManager.IMPORTANCE_LOW
            )
        )

        // Hohe Wichtigkeit: neue Ereignisse sollen sichtbar aufploppen,
        // auch wenn der Nutzer in einer anderen App steckt.
        nm.createNotificationChannel(
            NotificationChannel(
                ALERT_CHANNEL_ID,
                getString(R.string.alert_channel_name),
                NotificationManager.IMPORTANCE_HIGH
            )
        )
    }
}
