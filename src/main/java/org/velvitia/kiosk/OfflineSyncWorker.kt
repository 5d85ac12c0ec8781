package org.velvitia.kiosk

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Überträgt die gespeicherten Offline-Flug-Einträge, sobald wieder Netz
 * verfügbar ist. Schlägt die Übertragung fehl, wird der Job später
 * wiederholt.
 */
class OfflineSyncWorker(appContext: Context, params: WorkerParameters) :
    CoroutineWorker(appContext, params) {

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        // Nothing pending means success without any network request.
        if (OfflineStore.pendingCount(applicationContext) == 0) return@withContext Result.success()
        // Returning false leads to a retry, using the 30-second exponential backoff set in
        // enqueue.
        if (OfflineStore.syncAll(applicationContext)) Result.success() else Result.retry()
    }

    companion object {
        const val WORK_NAME = "offline-flight-sync"

        /** Reiht die Übertragung als eindeutigen Job ein (ersetzt einen
         * bereits wartenden); läuft nur mit Netzverbindung, mit
         * exponentiellem Backoff. */
        fun enqueue(context: Context) {
            val request = OneTimeWorkRequest.Builder(OfflineSyncWorker::class.java)
                .setConstraints(
                    Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build()
                )
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .build()
            // With REPLACE, a job already queued or running under WORK_NAME is cancelled and this
            // request takes its place. Only one sync job exists at a time.
            WorkManager.getInstance(context).enqueueUniqueWork(
                WORK_NAME,
                ExistingWorkPolicy.REPLACE,
                request
            )
        }
    }
}
