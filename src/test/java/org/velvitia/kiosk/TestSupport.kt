package org.velvitia.kiosk

import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.os.Looper
import android.webkit.CookieManager
import androidx.core.content.FileProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

internal val app: Application get() = RuntimeEnvironment.getApplication()

/** PBKDF2WithHmacSHA256 of 1234 and 4711 over SALT, 1000 iterations, computed with Python's hashlib. */
internal const val SALT = "00112233445566778899aabbccddeeff"
internal fun pinBlock(pin: String): JSONObject = JSONObject().put("salt", SALT).put("iterations", 1000).put(
    "hash", mapOf(
        "1234" to "b8ad0f1dacec0beb4f418fadcb2ee5939ef45823391bb89692028dd1b67e9cef",
        "4711" to "4b0d6c5e9f2c4e45fc391901b8bb146ad2a31b25ecfc2da156c87c03c0ceadfc",
    ).getValue(pin)
)

internal fun idle() = shadowOf(Looper.getMainLooper()).idle()

/** Waits for work on Dispatchers.IO, running what it posts to the main looper meanwhile. */
internal fun await(what: String, done: () -> Boolean) {
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out: $what" }
        idle()
        Thread.sleep(20)
    }
}

internal fun reply(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

/** Answers by [route]; whatever it leaves unanswered gets 404. */
internal fun MockWebServer.answer(route: (RecordedRequest) -> MockResponse?) {
    dispatcher = object : Dispatcher() {
        override fun dispatch(request: RecordedRequest) = route(request) ?: reply("{}", 404)
    }
}

/** Points the app at this server and pairs it with the device cookie. */
internal fun MockWebServer.pair(): String {
    val base = url("/").toString().trimEnd('/')
    ServerUrlPrefs.setBaseUrl(app, base)
    CookieManager.getInstance().setCookie(base, "rc_device_token=t")
    return base
}

/** The requests the server got so far, without waiting. */
internal fun MockWebServer.drain(): List<RecordedRequest> =
    generateSequence { takeRequest(0, java.util.concurrent.TimeUnit.SECONDS) }.toList()

internal fun initWorkManager(): WorkManager {
    WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    return WorkManager.getInstance(app)
}

internal fun launch(intent: Intent? = null): MainActivity {
    initWorkManager()
    // FileProvider keeps its roots statically, from an earlier test's cache folder.
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also {
        idle()
        // The start-up permission requests are started activities too.
        while (shadowOf(app).nextStartedActivity != null) continue
    }
}

internal fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

/** Runs the unique work to its end as WorkManager would once its constraints are met. */
internal fun runUniqueWork(name: String) {
    val work = WorkManager.getInstance(app)
    val info = work.getWorkInfosForUniqueWork(name).get().single()
    WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(info.id)
    await("$name ends") { work.getWorkInfoById(info.id).get()!!.state.isFinished }
}
