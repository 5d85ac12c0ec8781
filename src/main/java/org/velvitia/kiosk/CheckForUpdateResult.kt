/*
 * Wraps the newer-release lookup so that exceptions become a failed Result; a success may carry
 * null.
 */
package org.velvitia.kiosk

internal fun checkForUpdateResult(baseUrl: String): Result<AppUpdater.Release?> = runCatching {
    AppUpdater.fetchNewerRelease(baseUrl)
}
