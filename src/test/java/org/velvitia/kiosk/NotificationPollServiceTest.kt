/*
 * Runs the notification poll service against a mock server whose inbox changes between polls, and
 * checks which entries become alerts on the alerts channel. A counter of inbox requests tells the
 * test how many polls have begun, and screen-on broadcasts start the next ones. The first poll
 * must raise nothing, only new unread entries may alert, each of them once, and tapping an alert
 * must open its URL in the activity.
 */
package org.velvitia.kiosk

import android.app.NotificationManager
import android.content.Intent
import java.util.concurrent.atomic.AtomicInteger
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class NotificationPollServiceTest {
    @get:Rule
    val server = MockWebServer()
    /**
     * Held so the service is destroyed after the test and polls no further.
     */
    private var service: ServiceController<NotificationPollService>? = null

    @After
    fun stop() {
        service?.destroy()
    }

    private fun note(id: String, at: String, read: Boolean = false) =
        """{"id": "$id", "title": "Meldung $id", "body": "", "created_at": "$at", "read": $read, "url": "http://c/$id"}"""

    @Test
    fun `new unread notifications alert once, and an alert opens its URL`() {
        var inbox = listOf(note("1", "2026-01-01T10:00:00Z"))
        val polls = AtomicInteger()
        // Only inbox requests are answered and counted; any other path gets 404.
        server.answer {
            if (it.path != "/notifications/inbox") null
            else reply("""{"unread_count": 1, "notifications": [${inbox.joinToString()}]}""").also { polls.incrementAndGet() }
        }
        server.pair()
        val manager = app.getSystemService(NotificationManager::class.java)
        fun alerts() = shadowOf(manager).allNotifications.filter { it.channelId == "velvitia_alerts" }
        // Polls run one after another, so the request of poll n + 1 shows that poll n is done.
        fun poll(count: Int) {
            if (count > 1) app.sendBroadcast(Intent(Intent.ACTION_SCREEN_ON))
            await("poll $count") { polls.get() >= count }
        }

        // startCommand starts the first poll.
        service = Robolectric.buildService(NotificationPollService::class.java).create().startCommand(0, 1)
        poll(1); poll(2)
        // The first poll only sets the watermark: the inbox's history raises no alerts.
        assertTrue(alerts().isEmpty())

        // Entry 2 is new and unread, while entry 3 is new but already read, so exactly one alert
        // is expected.
        inbox = inbox + note("2", "2026-01-01T11:00:00Z") + note("3", "2026-01-01T12:00:00Z", read = true)
        poll(3); poll(4)
        val alert = alerts().single()
        assertEquals("Meldung 2", alert.extras.getString("android.title"))
        poll(5)
        // Poll 4 saw the same inbox and posted nothing again.
        assertEquals(alert.`when`, alerts().single().`when`)

        // The alert's content intent is launched directly in a new activity.
        val open = shadowOf(alert.contentIntent).savedIntent
        val activity = launch(open)
        assertEquals("http://c/2", shadowOf(activity.webView).lastLoadedUrl)
    }
}
