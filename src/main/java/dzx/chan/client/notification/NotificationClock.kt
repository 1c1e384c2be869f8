package dzx.chan.client.notification

import app.chan.client.sync.MonotonicClock

/** The clock notification sync times are kept on: monotonic milliseconds since first use. */
fun notificationSyncNowMillis(): Long = MonotonicClock.elapsedMillis()
