/*
 * Builds a diagnostics report and uploads it; any exception becomes a failed Result.
 */
package org.velvitia.kiosk

internal fun sendDiagnosticsResult(activity: MainActivity): Result<Unit> = runCatching {
    DiagnosticsReport.upload(activity, DiagnosticsReport.build(activity))
}
