package org.velvitia.kiosk

import android.content.Context
import android.os.FileObserver
import android.os.Handler
import android.os.Looper

/**
 * Wakes [FlightLogUploadWorker] once record files in the FlightRecord folder
 * have stopped changing for [QUIET_MS], instead of waiting for the periodic
 * run.
 *
 * Without a record directory or without storage permission, [start] is a
 * no-op.
 */
class FlightRecordWatcher(private val context: Context) {

    /**
     * Timer restarts are posted to the main looper, so removeCallbacks and postDelayed run in
     * order no matter which thread delivered the event.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var observer: FileObserver? = null

    private val trigger = Runnable { FlightLogUploadWorker.enqueueNow(context) }

    fun start() {
        // A second start() while already watching does nothing.
        if (observer != null) return
        val dir = FlightLogUploadWorker.recordDirectory() ?: return
        if (!FlightLogUploadWorker.hasStoragePermission(context)) return
        @Suppress("DEPRECATION") // path-based constructor
        val obs = object : FileObserver(
            dir.absolutePath,
            // QUIET_MS exceeds the worker's 25 s STILL_WRITING_MS, so the
            // file is old enough when the triggered run scans it.
            CLOSE_WRITE or MODIFY or MOVED_TO,
        ) {
            // FileObserver delivers events on its own thread, and path is relative to the watched
            // folder.
            override fun onEvent(event: Int, path: String?) {
                // Only flight-record files are of interest.
                if (path == null || !path.startsWith("DJIFlightRecord_")) return
                // MODIFY events arrive in bursts while a file is written:
                // restart the timer for them at most once per
                // RESCHEDULE_THROTTLE_MS.
                val now = System.currentTimeMillis()
                // CLOSE_WRITE and MOVED_TO always restart the timer. With MODIFY at 0 s, 3 s and 6
                // s, only 0 s and 6 s restart it, so the trigger fires at 36 s.
                if (event and MODIFY != 0 &&
                    now - lastRescheduleAt < RESCHEDULE_THROTTLE_MS) return
                lastRescheduleAt = now
                handler.removeCallbacks(trigger)
                handler.postDelayed(trigger, QUIET_MS)
            }
        }
        obs.startWatching()
        // The reference is held here because a garbage-collected FileObserver stops sending
        // events.
        observer = obs
    }

    fun stop() {
        observer?.stopWatching()
        observer = null
        // Dropping the pending trigger keeps a stopped watcher from enqueuing a run later.
        handler.removeCallbacks(trigger)
    }

    companion object {
        /** Quiet time after the last change before an upload run is enqueued. */
        const val QUIET_MS = 30_000L

        /** Minimum interval between timer restarts caused by MODIFY events. */
        private const val RESCHEDULE_THROTTLE_MS = 5_000L
    }

    /**
     * Written and read on the observer thread; marked volatile.
     */
    @Volatile
    private var lastRescheduleAt = 0L
}
