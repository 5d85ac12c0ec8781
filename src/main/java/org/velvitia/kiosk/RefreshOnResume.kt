/*
 * Refreshes the settings lock first and then the offline store for the given activity.
 */
package org.velvitia.kiosk

internal fun refreshOnResume(activity: MainActivity) {
    SettingsLock.refresh(activity)
    OfflineStore.refresh(activity)
}
