/*
 * Holds one observable selection of a trade point, keyed by security type, code, period and
 * parameters, so charts of other periods can rebuild the point. select overwrites the stored
 * value, releaseOwner clears it, and findPoint reads it back. findPoint either returns the stored
 * point for the same period or derives a new one from a confirmation in that point's basis. Since
 * the value lives in Compose mutable state, readers recompose after each change.
 */
package dzx.chan.client.chart.explanation

import androidx.compose.runtime.mutableStateOf
import dzx.chan.client.chart.enum.KlineFreq
import app.chan.client.chart.model.ChartElementKind
import dzx.chan.client.enum.SecurityType

/**
 * 选中 Holder：当前选中的“稳定描述”。
 *
 * 说明：
 * - 该对象来自某个周期下的 TradePointSnapshot。
 * - 通过 securityType + code + parameters 匹配，再按 period 查找对应周期的确认做跨周期重建。
 */
class SelectionHolder {
    /**
     * owner is used only by releaseOwner's identity check, and findPoint never reads focus.
     */
    data class Selection(
        val owner: Any,
        val securityType: SecurityType,
        val code: String,
        val period: KlineFreq,
        val parameters: String,
        val point: TradePointSnapshot,
        val focus: Int
    )

    // Compose 会观察它的读写即可触发 UI 更新
    private val selectionState = mutableStateOf<Selection?>(null)

    fun getSelection(): Selection? = selectionState.value

    private fun setSelection(value: Selection?) {
        selectionState.value = value
    }

    /**
     * Each call replaces any earlier selection whatever its owner, so a previous owner's later
     * releaseOwner call then does nothing.
     */
    fun select(
        owner: Any,
        securityType: SecurityType,
        code: String,
        period: KlineFreq,
        parameters: String,
        point: TradePointSnapshot,
        focus: Int
    ) {
        setSelection(
            Selection(
                owner = owner,
                securityType = securityType,
                code = code,
                period = period,
                parameters = parameters,
                point = point,
                focus = focus
            )
        )
    }

    // 仅当 owner 是同一实例时才释放
    fun releaseOwner(owner: Any) {
        // An equal but distinct owner object does not clear the selection, and with nothing
        // selected the safe call yields null and nothing happens.
        if (getSelection()?.owner === owner) {
            setSelection(null)
        }
    }

    /**
     * 从当前 selection 为目标周期构造一个 TradePointSnapshot。
     *
     * 返回 null 表示“当前选中点在该周期不可唯一描述/无法重建”。
     */
    fun findPoint(
        securityType: SecurityType,
        code: String,
        period: KlineFreq,
        parameters: String
    ): TradePointSnapshot? {
        val selection = getSelection() ?: return null

        // A mismatch in any of the three keys returns null, so a selection on another security or
        // parameter set never shows on this chart.
        if (selection.securityType != securityType) return null
        if (selection.code != code) return null
        if (selection.parameters != parameters) return null

        // When the periods match, the stored snapshot comes back unchanged rather than rebuilt.
        if (selection.period == period) return selection.point

        val basisSnap = selection.point.basis ?: return null
        // Only the first confirmation whose levelId equals period.code is used, and a null
        // confirmations list or no match gives null.
        val confirmation = basisSnap.confirmations?.firstOrNull { it.levelId == period.code } ?: return null
        val confirmationBasis = confirmation.basis ?: return null
        // The rebuilt structuralPrice is the last movement's endPrice, so an empty movements list
        // means no rebuild.
        val confirmationMovement = confirmationBasis.movements.lastOrNull() ?: return null

        // valueOf throws IllegalArgumentException if ChartElementKind has no constant named like
        // confirmation.source. The rebuilt point carries the lower-level evidence as its basis.
        return TradePointSnapshot(
            type = selection.point.type,
            source = ChartElementKind.valueOf(confirmation.source.name),
            structuralTime = confirmation.structuralTime,
            structuralPrice = confirmationMovement.endPrice,
            actionableTime = confirmation.actionableTime,
            actionablePrice = confirmation.actionablePrice,
            structureConfirmedTime = null,
            finished = false,
            divergenceTypes = emptyList(),
            signalId = null,
            basis = confirmationBasis
        )
    }
}
