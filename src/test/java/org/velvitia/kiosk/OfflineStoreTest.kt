/*
 * Checks the offline record queue's sync and the operator PIN check against a bundle fetched from
 * a mock server. In the sync test, each posted record is answered by its client_id with 201, 422
 * with an error, or 500. The queue must then keep the refused and the unsent records in their
 * order.
 */
package org.velvitia.kiosk

import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class OfflineStoreTest {
    @get:Rule
    val server = MockWebServer()

    @Test
    fun `sync removes what was taken, keeps a refused record with the reason and stops at a failure`() {
        val sent = mutableListOf<String>()
        server.answer {
            // Notes each client_id in send order, so the test can see where the sync stopped.
            val id = JSONObject(it.body.readUtf8()).getString("client_id").also { id -> sent += id }
            when (id) {
                "r1" -> reply("{}", 201)
                "r2" -> reply("""{"error": "Pilot unbekannt"}""", 422)
                else -> reply("{}", 500)
            }
        }
        server.pair()
        for (id in listOf("r1", "r2", "r3", "r4")) OfflineStore.addRecord(app, """{"client_id": "$id"}""")

        // syncAll reports false, and r4 is never sent because the sync stops at r3's 500.
        assertFalse(OfflineStore.syncAll(app))
        assertEquals(listOf("r1", "r2", "r3"), sent)
        val left = OfflineStore.records(app)
        // r1 was accepted and dropped, r2 was refused, r3 failed and r4 was never tried.
        assertEquals(listOf("r2", "r3", "r4"), (0 until left.length()).map { left.getJSONObject(it).getString("client_id") })
        assertEquals("Pilot unbekannt", left.getJSONObject(0).getString("error"))
    }

    @Test
    fun `an operator PIN is checked against the synced bundle`() {
        // The bundle has only op1, with the hash of 4711, so both a wrong PIN and an unknown
        // operator must fail.
        server.answer { reply("""{"operators": [{"id": "op1", "pin": ${pinBlock("4711")}}]}""") }
        server.pair()
        OfflineStore.refresh(app)
        assertTrue(OfflineStore.verifyPin(app, "op1", "4711"))
        assertFalse(OfflineStore.verifyPin(app, "op1", "1234"))
        assertFalse(OfflineStore.verifyPin(app, "op2", "4711"))
    }
}
