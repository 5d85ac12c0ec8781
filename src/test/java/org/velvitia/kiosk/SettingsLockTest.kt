/*
 * Checks the settings PIN lock, whose PIN hash and relock time come from a config served by a mock
 * server. A correct PIN opens a timed unlock window, the third wrong PIN leads to a block, and the
 * config's content decides whether there is a lock at all. Each test starts from a fresh sync with
 * the window closed.
 */
package org.velvitia.kiosk

import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsLockTest {
    companion object {
        /** The unlock window lives in memory and outlasts a test; this closes it. */
        fun relock() {
            // The field is static, so setLong gets null as its receiver; 0 puts the window's end
            // in the past.
            SettingsLock::class.java.getDeclaredField("unlockedUntil").apply { isAccessible = true }.setLong(null, 0L)
        }
    }

    @get:Rule
    val server = MockWebServer()
    /**
     * relock_minutes 2 gives a window of 120 000 ms, which the first test checks.
     */
    private var config = """{"settings_pin": ${pinBlock("1234").put("relock_minutes", 2)}}"""

    @Before
    fun sync() {
        // The window is closed before the sync, so isLocked starts true.
        relock()
        server.answer { if (it.path == "/app/config.json") reply(config) else null }
        server.pair()
        SettingsLock.refresh(app)
        assertTrue(SettingsLock.isLocked(app))
    }

    @Test
    fun `a correct PIN opens the window for the synced minutes`() {
        assertTrue(SettingsLock.tryUnlock(app, "1234"))
        assertTrue(SettingsLock.isUnlocked())
        // The range allows for the milliseconds that pass after unlocking.
        assertTrue(SettingsLock.unlockRemainingMs() in 119_000..120_000)
    }

    @Test
    fun `the third wrong PIN blocks for 30 s, and a try while blocked is refused`() {
        assertFalse(SettingsLock.tryUnlock(app, "0000"))
        assertFalse(SettingsLock.tryUnlock(app, "0001"))
        // Two misses alone cause no block.
        assertEquals(0L, SettingsLock.blockedForMs(app))
        assertFalse(SettingsLock.tryUnlock(app, "0002"))
        assertTrue(SettingsLock.blockedForMs(app) in 29_000..30_000)
        // While blocked, even the right PIN is refused.
        assertFalse(SettingsLock.tryUnlock(app, "1234"))
        assertFalse(SettingsLock.isUnlocked())
    }

    @Test
    fun `a config without settings_pin lifts the lock, and a failed sync keeps it`() {
        // An unparseable config keeps the previous PIN. "{}" parses but has no settings_pin, so
        // the lock goes away and even an empty PIN unlocks.
        config = "kaputt"
        SettingsLock.refresh(app)
        assertTrue(SettingsLock.isLocked(app))
        config = "{}"
        SettingsLock.refresh(app)
        assertFalse(SettingsLock.isLocked(app))
        assertTrue(SettingsLock.tryUnlock(app, ""))
    }
}
