package org.velvitia.kiosk

import android.os.Looper
import android.view.View
import android.webkit.CookieManager
import android.widget.ImageButton
import androidx.startup.InitializationProvider
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Starts the app on its host, Robolectric (which runs only under JUnit), against a controller:
 *   mvn -q test -Dtest=KioskLauncher -Dkiosk.server=http://127.0.0.1:8080 [-Dkiosk.token=dev-token]
 * It does the host's part and no more, and prints what the screen shows. Its name keeps it out of
 * the test run.
 */
@RunWith(RobolectricTestRunner::class)
class KioskLauncher {
    @Test
    fun launch() {
        val server = requireNotNull(System.getProperty("kiosk.server")) { "-Dkiosk.server=<controller URL> fehlt" }
        val app = RuntimeEnvironment.getApplication()
        // What the manifest's providers do at process start on a device.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "${app.packageName}.androidx-startup")
        ServerUrlPrefs.setBaseUrl(app, server)
        // Pairing in the page leaves this cookie in the WebView.
        CookieManager.getInstance().setCookie(server, "rc_device_token=${System.getProperty("kiosk.token", "dev-token")}")

        val launch = requireNotNull(app.packageManager.getLaunchIntentForPackage(app.packageName))
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val service = shadowOf(app).nextStartedService
        Robolectric.buildService(NotificationPollService::class.java, service).create().startCommand(0, 1)
        repeat(Integer.getInteger("kiosk.seconds", 5) * 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(100)
        }

        val night = activity.findViewById<ImageButton>(R.id.nightButton)
        println("Geladen: ${shadowOf(activity.webView).lastLoadedUrl}")
        println("Nacht-Knopf: ${app.resources.getResourceEntryName(shadowOf(night.drawable).createdFromResId)}")
        println("Taschenkarte neu: ${activity.findViewById<View>(R.id.pocketCardBadge).visibility == View.VISIBLE}")
        println("Offline wartend: ${OfflineStore.pendingCount(app)}")
    }
}
