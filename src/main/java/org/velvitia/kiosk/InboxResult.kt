/*
 * Pairs the unread count reported by the server with the parsed notification list.
 */
package org.velvitia.kiosk

internal data class InboxResult(
    val unreadCount: Int,
    val notifications: List<InboxNotification>,
)
