/*
 * Holds one parsed inbox entry; url is null when the server sends none.
 */
package org.velvitia.kiosk

internal data class InboxNotification(
    val id: String,
    val title: String,
    val body: String,
    val createdAt: String,
    val read: Boolean,
    val url: String?,
)
