/*
 * Exposes notificationSyncNowMillis as a parameterless function returning milliseconds.
 */
package dzx.chan.client.message

import dzx.chan.client.notification.notificationSyncNowMillis

internal data object ElapsedMillisFunction : () -> Long {
    override fun invoke(): Long = notificationSyncNowMillis()
}
