/*
 * Fetches the inbox over HTTP with a cookie supplied by the caller and parses the JSON reply into
 * an InboxResult. fetchInbox builds the GET request and runs it synchronously on the shared
 * client, then passes the body text to parseInbox. Any failure on that path returns null instead
 * of throwing.
 */
package org.velvitia.kiosk

import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONException
import org.json.JSONObject

internal class InboxApiClient {
    /**
     * A slow connect or read times out after ten seconds and raises an IOException, which
     * fetchInbox turns into null.
     */
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /**
     * Fetch the inbox.
     * cookieHeader is sent as the request's Cookie header.
     * Returns null on an unsuccessful response, a missing body, or an I/O or JSON error.
     */
    fun fetchInbox(baseUrl: String, cookieHeader: String): InboxResult? {
        val request = Request.Builder()
            .url("$baseUrl/notifications/inbox")
            .header("Cookie", cookieHeader)
            .header("Accept", "application/json")
            .build()
        return try {
            // execute blocks the calling thread, and use closes the response on every path,
            // including the early returns.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                parseInbox(response.body?.string() ?: return null)
            }
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
    }

    private fun parseInbox(body: String): InboxResult {
        val json = JSONObject(body)
        // A missing unread_count falls back to 0, but a missing notifications array throws a
        // JSONException, so the whole fetch returns null.
        val unreadCount = json.optInt("unread_count", 0)
        val notificationsArray = json.getJSONArray("notifications")
        val notifications = (0 until notificationsArray.length()).map { i ->
            val obj = notificationsArray.getJSONObject(i)
            // id, created_at and read are required and throw if missing, title and body default to
            // empty, and the isNull check makes a JSON null url come out as Kotlin null.
            InboxNotification(
                id = obj.getString("id"),
                title = obj.optString("title", ""),
                body = obj.optString("body", ""),
                createdAt = obj.getString("created_at"),
                read = obj.getBoolean("read"),
                url = if (obj.isNull("url")) null else obj.optString("url", null),
            )
        }
        return InboxResult(unreadCount = unreadCount, notifications = notifications)
    }
}
