/*
 * Groups batch reminder items under a label, with their create and skip counts.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.ReminderBatchItem

data class ReminderBatchFrequencySection(
    val label: String,
    val createCount: Int,
    val skipCount: Int,
    val items: List<ReminderBatchItem>
)
