/*
 * Matches one fixed monitor log against filters of each field. The security code is compared as a
 * trimmed, case-insensitive substring. The other fields must match exactly.
 */
package app.chan.client.monitor

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MonitorLogFilterTest {
    private val log = MonitorLog(
        id = "1", signalKey = "STK:600036.SH|5min|PEN|s1", securityName = "招商银行", securityCode = "600036.SH",
        period = "5min", signalType = "2B", source = "PEN", status = "CANDIDATE", firstSeenAt = "2026-12-15T01:00:00Z",
        updatedAt = "2026-12-15T01:00:00Z", structuralTime = "2026-12-15 09:35", price = 40.1, revision = 1,
    )

    @Test
    fun theCodeMatchesAsATrimmedCaseInsensitivePartAndEachSetFieldMustBeEqual() {
        // A filter with no fields set matches any log.
        assertTrue(MonitorLogFilter().matches(log))
        // Padding and lowercase are removed before the code comparison.
        assertTrue(MonitorLogFilter(securityCode = " 600036.sh ").matches(log))
        // "0036" matches as part of "600036.SH", with every other field equal.
        assertTrue(MonitorLogFilter(securityCode = "0036", period = "5min", signalType = "2B", source = "PEN", status = "CANDIDATE").matches(log))
        assertFalse(MonitorLogFilter(securityCode = "000001").matches(log))
        assertFalse(MonitorLogFilter(period = "day").matches(log))
        // "2b" fails against "2B": only the code is compared without case.
        assertFalse(MonitorLogFilter(signalType = "2b").matches(log))
        assertFalse(MonitorLogFilter(status = "CONFIRMED").matches(log))
    }
}
