/*
 * Checks AppLog's line format and its rotation. Two short entries land in one file; then a line of
 * 300,000 characters pushes that file past the 256 KiB limit, so the next write moves it to
 * app.1.log.
 */
package org.velvitia.kiosk

import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLogTest {
    @Test
    fun `lines go to the log file, which keeps one earlier file when it grows`() {
        AppLog.i(app, "Offline", "gespeichert")
        AppLog.w(app, "Poll", "weg", IOException("kaputt"))
        val lines = AppLog.files(app).single().readLines()
        assertTrue(lines[0], lines[0].matches(Regex("""\d{4}-\d\d-\d\d \d\d:\d\d:\d\d I/Offline: gespeichert""")))
        assertTrue(lines[1], lines[1].endsWith(" W/Poll: weg: java.io.IOException: kaputt"))

        // Size is checked only before a write, so this line still goes into app.log, and only the
        // following "Neu" line triggers the rename.
        AppLog.i(app, "Gross", "x".repeat(300_000))
        AppLog.i(app, "Neu", "danach")
        val files = AppLog.files(app)
        assertEquals(listOf("app.1.log", "app.log"), files.map { it.name })
        assertTrue(files[0].readText().contains("I/Gross"))
        assertTrue(files[1].readText().endsWith("I/Neu: danach\n") && !files[1].readText().contains("Gross"))
    }
}
