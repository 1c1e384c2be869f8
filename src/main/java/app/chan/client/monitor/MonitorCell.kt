package app.chan.client.monitor

import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.model.Security
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.serialization.Serializable

// 单个图表的配置：股票 + 周期。id 默认为随机 UUID。
@OptIn(ExperimentalUuidApi::class)
@Serializable
data class MonitorCell(
    val id: String = Uuid.random().toString(),
    val security: Security? = null,
    val period: KlineFreq = KlineFreq.MINUTE5,
)

/** The period's name in the monitor: NONE is the time-share (分时) chart. */
fun freqLabel(freq: KlineFreq): String = if (freq == KlineFreq.NONE) "分时" else freq.description
