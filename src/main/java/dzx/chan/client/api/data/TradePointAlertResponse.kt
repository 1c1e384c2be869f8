/*
 * Holds one trade-point alert as a serializable, Compose-stable value, decoded through
 * kotlinx.serialization and read by UI code without mutation.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.enum.SecurityType
import kotlinx.serialization.Serializable

/**
 * Every property has a default, so decoding succeeds when any key is absent: a payload lacking
 * klineFreq and adjustmentType yields "1min" and QFQ, and nullable fields such as structuralPrice
 * stay null.
 */
@Serializable
@Stable
data class TradePointAlertResponse(
    val id: String = "",
    val ruleId: String? = null,
    val ruleName: String? = null,
    val securityType: SecurityType = SecurityType.STK,
    val securityCode: String = "",
    val securityName: String = "",
    val klineFreq: String = "1min",
    val signalType: String = "",
    val signalSource: String = "PEN",
    val lifecycleStatus: String = "LEGACY",
    val lifecycleVersion: Long = 0L,
    val structuralTime: String? = null,
    val structuralPrice: Double? = null,
    val adjustmentType: AdjustmentType = AdjustmentType.QFQ,
    val signalTime: String = "",
    val signalPrice: Double = 0.0,
    val memberScope: String = "",
    val read: Boolean = false,
    val createTime: String? = null,
)
