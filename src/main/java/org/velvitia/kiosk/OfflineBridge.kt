/*
 * Exposes the offline store to JavaScript in a WebView: each method forwards to OfflineStore with
 * the activity as context. The two methods that change the UI post their work with runOnUiThread,
 * because JavaScript interface calls do not arrive on the UI thread.
 */
package org.velvitia.kiosk

import android.webkit.JavascriptInterface

class OfflineBridge(private val activity: MainActivity) {

    @JavascriptInterface
    fun getData(): String = OfflineStore.data(activity)

    @JavascriptInterface
    fun getState(): String = OfflineStore.state(activity)

    @JavascriptInterface
    fun saveState(json: String) {
        OfflineStore.saveState(activity, json)
    }

    @JavascriptInterface
    fun verifyPin(operatorId: String, pin: String): Boolean =
        OfflineStore.verifyPin(activity, operatorId, pin)

    @JavascriptInterface
    fun getRecords(): String = OfflineStore.records(activity).toString()

    @JavascriptInterface
    fun pendingCount(): Int = OfflineStore.pendingCount(activity)

    @JavascriptInterface
    fun saveRecord(json: String): Boolean {
        // The record is stored first, then the sync worker is enqueued and the offline indicator
        // is refreshed. The method returns true in every case.
        OfflineStore.addRecord(activity, json)
        OfflineSyncWorker.enqueue(activity)
        activity.runOnUiThread { activity.refreshOfflineIndicator() }
        return true
    }

    @JavascriptInterface
    fun goOnline() {
        activity.runOnUiThread { activity.reloadOnline() }
    }
}
