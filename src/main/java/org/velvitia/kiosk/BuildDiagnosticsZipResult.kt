/*
 * Wraps the diagnostics build so that any thrown exception becomes a failed Result.
 */
package org.velvitia.kiosk

import java.io.File

internal fun buildDiagnosticsZipResult(activity: MainActivity): Result<File> = runCatching {
    DiagnosticsReport.build(activity)
}
