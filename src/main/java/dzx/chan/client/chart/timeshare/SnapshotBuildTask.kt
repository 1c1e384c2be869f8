/*
 * Holds a snapshot response and chart config so buildSnapshot can run later from a coroutine.
 */
package dzx.chan.client.chart.timeshare

import dzx.chan.client.api.data.TimeShareSnapshotResponse
import app.chan.client.chart.indicator.PrimaryChartConfig

internal class SnapshotBuildTask(
    private val response: TimeShareSnapshotResponse,
    private val config: PrimaryChartConfig
) {

    suspend fun invoke(): TimeShareStructure =
        buildSnapshot(response, config)
}
