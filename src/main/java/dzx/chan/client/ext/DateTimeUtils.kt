/*
 * Exposes the formatDateTime extension as a plain object method taking a java.time pattern.
 */
package dzx.chan.client.ext

import dzx.chan.client.ext.datetime.formatDateTime
import kotlinx.datetime.LocalDateTime

object DateTimeUtils {
    fun formatDateTime(value: LocalDateTime, pattern: String): String = value.formatDateTime(pattern)
}
