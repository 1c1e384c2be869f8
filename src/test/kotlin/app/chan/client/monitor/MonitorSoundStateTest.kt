/*
 * Checks how MonitorSoundState's enabled flag follows knocks. disableIfIdle takes a knock count
 * read earlier and compares it with the current count.
 */
package app.chan.client.monitor

import kotlin.test.Test
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MonitorSoundStateTest {
    @Test
    fun theToolRowHidesOnlyWhenNoKnockCameSinceTheStartAndNothingIsNotifying() {
        val state = MonitorSoundState()
        val start = state.knockCount
        state.recordKnock()
        state.disableIfIdle(start)
        assertTrue(state.enabled, "a knock since the start keeps it shown")

        state.recordKnock(notify = true)
        state.disableIfIdle(state.knockCount)
        assertTrue(state.enabled, "a notifying state keeps it shown")

        // Passing the current count means no knock came since, so only a non-notifying last knock
        // lets enabled drop.
        state.recordKnock(notify = false)
        state.disableIfIdle(state.knockCount)
        assertFalse(state.enabled)
        state.recordKnock()
        assertTrue(state.enabled, "every knock shows it again")
    }
}
