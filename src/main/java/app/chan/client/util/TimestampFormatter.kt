/*
 * A Kermit message formatter that puts a bracketed local timestamp, built by format, in front of
 * the default formatted line.
 */
package app.chan.client.util

import co.touchlab.kermit.Message
import co.touchlab.kermit.MessageStringFormatter
import co.touchlab.kermit.Severity
import co.touchlab.kermit.Tag
import kotlin.time.Clock
import kotlin.time.ExperimentalTime
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

/**
 * By default the clock reads system time in the current default zone. Passing another clock fixes
 * the stamped time.
 */
@OptIn(ExperimentalTime::class)
class TimestampFormatter(
    private val clock: () -> LocalDateTime = {
        Clock.System.now()
            .toLocalDateTime(TimeZone.currentSystemDefault())
    }
) : MessageStringFormatter {
    override fun formatMessage(severity: Severity?, tag: Tag?, message: Message): String {
        val base = super.formatMessage(severity, tag, message)
        // The clock is read once per message, so each line carries the time it was formatted.
        return "[${format(clock())}] $base"
    }
}
