package org.velvitia.kiosk

import android.content.Context
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * App-Log für den Fehlerbericht: jede Meldung geht an Logcat und als eine Zeile in eine Datei im
 * App-Speicher. Wird die Datei größer als [MAX_BYTES], ersetzt sie die eine ältere Datei und eine
 * neue beginnt, so bleiben höchstens zwei.
 */
object AppLog {
    private const val MAX_BYTES = 256 * 1024L

    private val lock = Any()
    private val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY)

    private fun dir(context: Context) = File(context.filesDir, "logs").apply { mkdirs() }
    private fun current(context: Context) = File(dir(context), "app.log")
    private fun previous(context: Context) = File(dir(context), "app.1.log")

    fun i(context: Context, tag: String, message: String) {
        Log.i(tag, message)
        append(context, "I", tag, message)
    }

    fun w(context: Context, tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
        append(context, "W", tag, if (throwable == null) message else "$message: $throwable")
    }

    /** Die vorhandenen Log-Dateien, älteste zuerst. */
    fun files(context: Context): List<File> = synchronized(lock) {
        listOf(previous(context), current(context)).filter { it.isFile }
    }

    private fun append(context: Context, level: String, tag: String, message: String) {
        synchronized(lock) {
            val file = current(context)
            // renameTo replaces an existing older file.
            if (file.length() > MAX_BYTES) file.renameTo(previous(context))
            file.appendText("${stamp.format(Date())} $level/$tag: $message\n")
        }
    }
}
