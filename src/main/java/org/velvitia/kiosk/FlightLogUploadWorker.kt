package org.velvitia.kiosk

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Environment
import android.os.Process
import android.webkit.CookieManager
import androidx.core.content.ContextCompat
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.asRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * Uploads DJI Pilot 2 flight-record files to the VelviTia controller.
 *
 * Uploaded and permanently rejected records are journalled in
 * [FlightLogUploadStore]. Whenever the server URL changes, the journal is
 * replaced by the controller's /bekannt key list before the folder is scanned.
 *
 * Precondition: this controller is paired (device cookie) and storage access
 * is granted.
 */
class FlightLogUploadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * A whole record file goes out as one request body, so write and read get 120 s each while
     * connecting is held to 20 s.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(20, TimeUnit.SECONDS)
        .writeTimeout(120, TimeUnit.SECONDS)
        .readTimeout(120, TimeUnit.SECONDS)
        .build()

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val ctx = applicationContext
        val dir = recordDirectory()
        // With no record folder there is nothing to send. Returning success rather than retry
        // keeps the periodic work out of backoff, so the next periodic run simply checks again.
        if (dir == null) {
            return@withContext Result.success()
        }
        if (!hasStoragePermission(ctx)) {
            // -1 is passed wherever no pending count was computed.
            FlightLogUploadStore.recordRun(ctx, -1, "Speicherzugriff nicht erlaubt")
            return@withContext Result.success()
        }

        val base = ServerUrlPrefs.resolvedBaseUrl(ctx)
        val cookie = CookieManager.getInstance().getCookie(base)
        if (cookie.isNullOrBlank()) {
            // Waiting on user pairing, not a retryable error.
            FlightLogUploadStore.recordRun(ctx, -1, "Controller nicht gekoppelt")
            return@withContext Result.success()
        }

        // Only the device token cookie shows that this WebView is paired
        // with the controller.
        if (!cookie.contains(DEVICE_COOKIE)) {
            FlightLogUploadStore.recordRun(ctx, -1, "Controller nicht gekoppelt")
            return@withContext Result.success()
        }

        try {
            // Reconcile the journal with the server's list whenever the
            // server changed, before skipping anything.
            if (FlightLogUploadStore.serverSyncedFor(ctx) != base) {
                // fetchKnown throws on a non-2xx reply or a body that is no list before the server
                // is marked synced, so a failed fetch leaves the URL unsynced and the next run
                // fetches again.
                FlightLogUploadStore.replaceDone(ctx, fetchKnown(base, cookie))
                FlightLogUploadStore.setServerSyncedFor(ctx, base)
            }
            val done = FlightLogUploadStore.done(ctx)

            val now = System.currentTimeMillis()
            // listFiles() returns null if the folder cannot be read, and that counts as an empty
            // folder.
            val candidates = (dir.listFiles() ?: emptyArray())
                .filter { it.isFile && FILE_PATTERN.matches(it.name) }
                .filter { now - it.lastModified() > STILL_WRITING_MS }
                .filter { FlightLogUploadStore.key(it.name, it.length()) !in done }
                // Names are DJIFlightRecord_YYYY-MM-DD_[HH-MM-SS].txt, so a
                // reverse lexicographic sort is newest-first.
                .sortedByDescending { it.name }

            // The budget is measured from here, after the listing, so only upload time counts
            // against RUN_BUDGET_MS.
            val runStart = System.currentTimeMillis()
            var remaining = candidates.size
            FlightLogUploadStore.recordRun(ctx, remaining, null)
            for (file in candidates) {
                if (isStopped) break
                // This run stops after 8 minutes and a fresh request is appended under NOW_WORK to
                // pick up the files still left.
                if (System.currentTimeMillis() - runStart > RUN_BUDGET_MS) {
                    // Run budget used up: continue in a fresh run.
                    enqueueNow(ctx)
                    break
                }
                // Each upload runs at background priority, and the shared IO thread gets its own
                // priority back right after it: after a pause the loop may go on on another thread.
                val priority = Process.getThreadPriority(Process.myTid())
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                val result = try { upload(base, cookie, file) } finally { Process.setThreadPriority(priority) }
                when (result) {
                    UploadResult.DONE, UploadResult.REJECTED -> {
                        // Rejected (422/413) is permanent too — journalled so
                        // it is not retried forever.
                        FlightLogUploadStore.markDone(
                            ctx, listOf(FlightLogUploadStore.key(file.name, file.length())))
                        // Progress is saved every tenth file. With 25 candidates it is recorded at
                        // the start, at 20, 10 and 0, and again after the loop.
                        remaining--
                        if (remaining % 10 == 0) {
                            FlightLogUploadStore.recordRun(ctx, remaining, null)
                        }
                        // There is no pause after the last file.
                        if (remaining > 0) delay(PAUSE_BETWEEN_FILES_MS)
                    }
                    UploadResult.UNAUTHORIZED -> {
                        // Retrying can never fix this: the controller has to
                        // be paired again.
                        AppLog.w(ctx, TAG, "Upload abgelehnt: Gerät nicht (mehr) gekoppelt")
                        FlightLogUploadStore.recordRun(ctx, remaining, "Controller nicht (mehr) gekoppelt")
                        // Success rather than retry, because backoff cannot restore pairing. The
                        // periodic run checks again once the cookie is renewed.
                        return@withContext Result.success()
                    }
                }
            }
            FlightLogUploadStore.recordRun(ctx, remaining, null)
            if (candidates.isNotEmpty()) {
                // Logged only when the folder had pending files. Example: 25 candidates with 5
                // left gives "20 hochgeladen, 5 offen".
                AppLog.i(ctx, TAG, "Upload-Lauf: ${candidates.size - remaining} hochgeladen, $remaining offen")
            }
            Result.success()
        } catch (e: IOException) {
            // Transient failure: WorkManager retries with exponential backoff.
            AppLog.w(ctx, TAG, "Upload unterbrochen", e)
            FlightLogUploadStore.recordRun(ctx, -1, "Netzwerkfehler: ${e.message}")
            // Backoff is exponential from 1 minute, so later attempts wait about 1, 2 and then 4
            // minutes.
            Result.retry()
        }
    }

    private enum class UploadResult { DONE, REJECTED, UNAUTHORIZED }

    private fun upload(base: String, cookie: String, file: File): UploadResult {
        // Raw body with the file name in X-Filename instead of multipart.
        val request = Request.Builder()
            .url("$base/flugaufzeichnungen/api/upload")
            .header("Cookie", cookie)
            .header(CLIENT_HEADER, "android")
            .header("X-Filename", file.name)
            .post(file.asRequestBody("application/octet-stream".toMediaType()))
            .build()
        client.newCall(request).execute().use { resp ->
            return when {
                // isSuccessful covers every 2xx code.
                resp.isSuccessful -> UploadResult.DONE
                // 401: the device cookie is no longer accepted.
                resp.code == 401 -> UploadResult.UNAUTHORIZED
                // Permanent rejections: re-sends can never succeed. The file
                // is journalled so it is not retried forever.
                resp.code == 422 -> UploadResult.REJECTED
                // 413 means the body is too large and 422 means the content was refused. Sending
                // the same file again cannot change either reply.
                resp.code == 413 -> UploadResult.REJECTED
                // Transient: throw so doWork() reschedules the whole run with
                // backoff. Files already uploaded this run are journalled and
                // skipped next time.
                else -> throw IOException("HTTP ${resp.code}")
            }
        }
    }

    /** GET the controller's known-flight key list. */
    private fun fetchKnown(base: String, cookie: String): List<String> {
        val request = Request.Builder()
            .url("$base/flugaufzeichnungen/api/bekannt")
            .header("Cookie", cookie)
            .header(CLIENT_HEADER, "android")
            .header("Accept", "application/json")
            .build()
        client.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("HTTP ${resp.code}")
            // A missing body or a missing "files" array yields an empty list. That empties the
            // journal, so every local file is offered again. A body that is no such list fails
            // like a bad reply: the run records it and retries, and the server stays unsynced.
            try {
                val files = JSONObject(resp.body?.string() ?: "{}").optJSONArray("files")
                    ?: return emptyList()
                return (0 until files.length()).map { i ->
                    val obj = files.getJSONObject(i)
                    FlightLogUploadStore.key(obj.getString("name"), obj.getLong("size"))
                }
            } catch (e: JSONException) {
                throw IOException("Ungültige Liste: ${e.message}", e)
            }
        }
    }

    companion object {
        private const val TAG = "FlightLogUpload"
        const val DJI_PILOT_PACKAGE = "com.dji.industry.pilot"
        private const val CLIENT_HEADER = "X-VelviTia-Client"
        /** Cookie whose presence shows that this WebView is paired with the controller. */
        private const val DEVICE_COOKIE = "rc_device_token="
        private const val PERIODIC_WORK = "flight-log-upload"
        private const val NOW_WORK = "flight-log-upload-now"

        /** Files modified more recently than this are treated as still being written. */
        private const val STILL_WRITING_MS = 25_000L

        /** Pause between consecutive uploads. */
        private const val PAUSE_BETWEEN_FILES_MS = 300L

        /**
         * Self-continuation budget: stop and re-enqueue after this long.
         */
        private const val RUN_BUDGET_MS = 8 * 60 * 1000L

        /** Candidate FlightRecord folders, relative to external storage. */
        private val RECORD_DIRS = listOf(
            "DJI/$DJI_PILOT_PACKAGE/FlightRecord",
        )

        /**
         * The first entry that exists as a directory wins, and null means none of them exists.
         */
        fun recordDirectory(): File? = RECORD_DIRS
            .map { File(Environment.getExternalStorageDirectory(), it) }
            .firstOrNull { it.isDirectory }

        /**
         * Only READ_EXTERNAL_STORAGE is checked here.
         */
        fun hasStoragePermission(context: Context): Boolean =
            ContextCompat.checkSelfPermission(
                context, Manifest.permission.READ_EXTERNAL_STORAGE,
            ) == PackageManager.PERMISSION_GRANTED

        fun isDjiPilotInstalled(context: Context): Boolean = try {
            // A NameNotFoundException from this call means the package is not installed.
            context.packageManager.getPackageInfo(DJI_PILOT_PACKAGE, 0)
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }

        /**
         * Both the periodic and the one-time requests wait for a connected network and a battery
         * that is not low.
         */
        private fun networkConstraint() = Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED)
            .setRequiresBatteryNotLow(true)
            .build()

        /** Schedules the periodic upload run every 15 minutes. */
        fun schedule(context: Context) {
            // 15 minutes is WorkManager's minimum periodic interval.
            val request = PeriodicWorkRequestBuilder<FlightLogUploadWorker>(
                15, TimeUnit.MINUTES,
            )
                .setConstraints(networkConstraint())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            // KEEP means calling schedule again leaves the existing period untouched instead of
            // restarting it.
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                request,
            )
        }

        /** Enqueues an upload run without waiting for the next periodic slot. */
        fun enqueueNow(context: Context) {
            val request = OneTimeWorkRequestBuilder<FlightLogUploadWorker>()
                .setConstraints(networkConstraint())
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 1, TimeUnit.MINUTES)
                .build()
            // APPEND_OR_REPLACE, not KEEP: the worker self-continues by
            // re-enqueueing under this same name from inside a run, which
            // KEEP would ignore while that run is still active.
            WorkManager.getInstance(context).enqueueUniqueWork(
                NOW_WORK,
                ExistingWorkPolicy.APPEND_OR_REPLACE,
                request,
            )
        }

        /** Matches DJIFlightRecord_YYYY-MM-DD_[HH-MM-SS].txt. */
        private val FILE_PATTERN = Regex("^DJIFlightRecord_\\d{4}-\\d{2}-\\d{2}_\\[\\d{2}-\\d{2}-\\d{2}]\\.txt$")
    }
}
