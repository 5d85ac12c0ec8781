/*
 * Downloads the release and then installs it; any exception becomes a failed Result.
 */
package org.velvitia.kiosk

internal fun installUpdateResult(activity: MainActivity, release: AppUpdater.Release): Result<Unit> = runCatching {
    AppUpdater.install(activity, AppUpdater.download(activity, release))
}
