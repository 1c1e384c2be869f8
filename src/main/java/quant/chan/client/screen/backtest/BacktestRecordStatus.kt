/*
 * Serializable backtest record states, each carrying a Chinese display description.
 */
package quant.chan.client.screen.backtest

import kotlinx.serialization.Serializable

@Serializable
enum class BacktestRecordStatus(val description: String) {
    PENDING("等待执行"),
    RUNNING("计算中"),
    SUCCESS("已完成"),
    FAILED("执行失败")
}
