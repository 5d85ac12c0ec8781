/*
 * Runs FlightLogUploadWorker against a MockWebServer, using record files written into the flight
 * app's record folder on external storage. Each test writes records, scripts the server's answers
 * to the known-files list and to uploads, then checks the uploaded names, the FlightLogUploadStore
 * journal and the worker's Result.
 */
package org.velvitia.kiosk

import android.Manifest
import android.os.Environment
import android.webkit.CookieManager
import androidx.work.ListenableWorker
import androidx.work.testing.TestListenableWorkerBuilder
import java.io.File
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FlightLogUploadWorkerTest {
    @get:Rule
    val server = MockWebServer()
    private val dir get() = File(Environment.getExternalStorageDirectory(), "DJI/com.dji.industry.pilot/FlightRecord")
    private val uploaded = mutableListOf<String>()

    @Before
    fun storage() {
        dir.mkdirs()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
    }

    /**
     * By default a record is one minute old. record(10, ageMs = 1_000) is only one second old, and
     * the test expects it to be skipped as still being written.
     */
    private fun record(hour: Int, ageMs: Long = 60_000) =
        File(dir, "DJIFlightRecord_2026-05-01_[%02d-00-00].txt".format(hour)).apply {
            writeText("flug $hour")
            setLastModified(System.currentTimeMillis() - ageMs)
        }

    /** Answers each upload with the status given for its file's hour. */
    private fun serve(known: String = "", status: (String) -> Int = { 200 }) = server.answer {
        when (it.path) {
            "/flugaufzeichnungen/api/bekannt" -> reply("""{"files": [$known]}""")
            "/flugaufzeichnungen/api/upload" -> it.getHeader("X-Filename")!!.let { name ->
                uploaded += name
                // Characters 28 and 29 of the name are the two hour digits after "[", so record(9)
                // is looked up as "09".
                reply("{}", status(name.substring(28, 30)))
            }
            else -> null
        }
    }

    private fun run(): ListenableWorker.Result =
        runBlocking { TestListenableWorkerBuilder<FlightLogUploadWorker>(app).build().doWork() }

    @Test
    fun `new quiet records are uploaded once, what the controller knows and what is written is skipped`() {
        val known = record(8)
        val fresh = record(9)
        record(10, ageMs = 1_000)
        // The known list carries record 8's name and size, so only record 9 is uploaded, yet both
        // keys end up in the journal.
        serve(known = """{"name": "${known.name}", "size": ${known.length()}}""")
        server.pair()

        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(listOf(fresh.name), uploaded)
        assertEquals(setOf(FlightLogUploadStore.key(known.name, known.length()), FlightLogUploadStore.key(fresh.name, fresh.length())),
            FlightLogUploadStore.done(app))

        // A new controller address replaces the journal with that controller's list.
        val moved = "http://127.0.0.1:${server.port}"
        ServerUrlPrefs.setBaseUrl(app, moved)
        CookieManager.getInstance().setCookie(moved, "rc_device_token=t")
        assertEquals(ListenableWorker.Result.success(), run())
        // The server still lists only record 8, so record 9 is uploaded a second time.
        assertEquals(listOf(fresh.name, fresh.name), uploaded)
    }

    @Test
    fun `refused records are journalled, 401 stops without retry and 5xx retries`() {
        record(7); record(8); record(9)
        // 422 and 413 refuse records, and those two end up in the journal. 401 sets lastError, and
        // the run still returns success.
        val status = mutableMapOf("09" to 422, "08" to 413, "07" to 401)
        serve { hour -> status.getValue(hour) }
        server.pair()
        assertEquals(ListenableWorker.Result.success(), run())
        assertEquals(2, FlightLogUploadStore.done(app).size)
        assertEquals("Controller nicht (mehr) gekoppelt", FlightLogUploadStore.status(app).lastError)

        uploaded.clear()
        // Only record 7 is left out of the journal, so a 503 for it makes the run ask for a retry
        // and uploads only that file. record(7) on the next line just rewrites the same file to
        // get its name.
        status["07"] = 503
        assertEquals(ListenableWorker.Result.retry(), run())
        assertEquals(listOf(record(7).name), uploaded)
    }
}
