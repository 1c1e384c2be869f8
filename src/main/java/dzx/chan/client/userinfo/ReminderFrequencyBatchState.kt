/*
 * An immutable snapshot of the multi-frequency batch creation form; its defaults describe an empty
 * form with no preview, no saving and no frequencies chosen.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.chart.enum.KlineFreq

data class ReminderFrequencyBatchState(
    val cardState: ReminderBatchCreationState = ReminderBatchCreationState(),
    val sections: List<ReminderBatchFrequencySection> = emptyList(),
    val previewCurrent: Boolean = false,
    val canSave: Boolean = false,
    val pendingFrequencies: Set<KlineFreq> = emptySet(),
    val confirmedFrequencies: Set<KlineFreq> = emptySet(),
)
