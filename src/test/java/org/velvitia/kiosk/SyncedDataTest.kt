/*
 * Checks the emergency guides' new-version flag and the inbox client's handling of bad answers.
 * The guide test saves versions one by one and watches hasUpdate change with each save and
 * markSeen. The inbox test expects null both for a malformed answer and for a server error.
 */
package org.velvitia.kiosk

import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SyncedDataTest {
    @get:Rule
    val server = MockWebServer()

    private fun guides(version: String) =
        JSONObject("""{"updated_at": "$version", "guides": [{"title": "Akku", "steps": ["Landen"]}]}""")

    @Test
    fun `a pocket card version is new until seen`() {
        assertFalse(EmergencyGuides.hasUpdate(app))
        EmergencyGuides.save(app, guides("1"))
        assertTrue(EmergencyGuides.hasUpdate(app))
        EmergencyGuides.markSeen(app)
        assertFalse(EmergencyGuides.hasUpdate(app))
        // Saving null keeps the stored guides, so version 1 is still what gets loaded.
        EmergencyGuides.save(app, null)
        assertEquals("1", EmergencyGuides.load(app).updatedAt)
        EmergencyGuides.save(app, guides("2"))
        assertTrue(EmergencyGuides.hasUpdate(app))
    }

    @Test
    fun `a broken or failed inbox answer is no inbox`() {
        val client = InboxApiClient()
        val base = server.url("/").toString().trimEnd('/')
        // The only entry has no created_at, url or read field, and the whole answer is expected to
        // come back null.
        server.enqueue(reply("""{"notifications": [{"id": "1", "title": "ohne Zeit"}]}"""))
        assertNull(client.fetchInbox(base, "rc_device_token=t"))
        server.enqueue(reply("{}", 500))
        assertNull(client.fetchInbox(base, "rc_device_token=t"))
        // takeRequest returns the first request, which shows that the cookie string was sent as
        // the Cookie header.
        assertEquals("rc_device_token=t", server.takeRequest().getHeader("Cookie"))
    }
}
