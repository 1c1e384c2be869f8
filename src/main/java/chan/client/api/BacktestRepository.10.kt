package chan.client.api

import androidx.compose.runtime.Immutable
import dzx.chan.client.chart.enum.AdjustmentType
import kotlinx.serialization.Serializable

/**
 * Holds no state of its own. When a record is decoded, recordId, strategyName, createdAt,
 * securityCode, securityName, freq, totalReturn and tradeCount must be present; any other missing
 * field takes its default, such as status SUCCESS.
 */
@Immutable
class BacktestRepository() {

  /** A serializable record of one backtest run with its security, dates, returns and status. */
  @Serializable
  data class BacktestRecordItem(
    val recordId: String,
    val strategyName: String,
    val createdAt: String,
    val securityCode: String,
    val securityName: String,
    val securityType: String = "STK",
    val freq: String,
    val adjustmentType: String = AdjustmentType.QFQ.code,
    val startDate: String? = null,
    val endDate: String? = null,
    val actualStartDate: String? = null,
    val actualEndDate: String? = null,
    /** 初始资金 */
    val initialCash: Double = 0.0,
    /** 期末净值 */
    val finalEquity: Double = 0.0,
    /** 总收益率 */
    val totalReturn: Double,
    /** 年化收益率 */
    val annualizedReturn: Double = 0.0,
    /** 最大回撤 */
    val maxDrawdown: Double = 0.0,
    /** 成交笔数 */
    val tradeCount: Int,
    /** 胜率 */
    val winRate: Double = 0.0,
    /** 盈亏比；可为空 */
    val profitFactor: Double? = null,
    val status: String = "SUCCESS",
    val errorMessage: String? = null,
  )
}
