/*
 * Pure helpers that map a Ctrl+Shift arrow key-down to a NavStep and move an index one place
 * around a list with wraparound, such as visibleFreqs, where null leads as the summary.
 */
package dzx.chan.client.screen.favorite

import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import dzx.chan.client.chart.enum.KlineFreq

/*
 * 收藏标签页快捷键解析纯函数（不触发副作用）：Ctrl+Shift+↑/↓/←/→ 触发周期/品种切换。
 * 周期列表由 KlineFreq 的可见项自动生成。
 */

/** 可见周期列表（含 null = 摘要）。 */
val visibleFreqs: List<KlineFreq?> = listOf<KlineFreq?>(null) + KlineFreq.entries.filter { it.visible }

/** 把按键事件解析为导航步进。返回 null 表示不是导航按键。
 *  ↑/↓ 切品种，←/→ 切周期。 */
fun directionForKey(
    key: Key,
    type: KeyEventType,
    isCtrl: Boolean,
    isShift: Boolean,
    isAlt: Boolean,
): NavStep? {
    // Alt must be up, so Ctrl+Shift+Alt plus an arrow is ignored.
    if (!(isCtrl && isShift && !isAlt)) return null
    // KeyUp events return null, so one press yields one step.
    if (type != KeyEventType.KeyDown) return null
    return when (key) {
        Key.DirectionUp -> NavStep.PREVIOUS_SECURITY
        Key.DirectionDown -> NavStep.NEXT_SECURITY
        Key.DirectionLeft -> NavStep.PREVIOUS_PERIOD
        Key.DirectionRight -> NavStep.NEXT_PERIOD
        else -> null
    }
}

/** 环绕：末位 wrap → 0，首位 wrap → 末位。返回目标 index；列表为空时返回 null。 */
fun wrapIndex(current: Int, size: Int, step: Int): Int? {
    if (size <= 0) return null
    val target = when {
        // Only the sign of step matters; the move is always one place, e.g. size 3: 2 with +1
        // gives 0, 0 with −1 gives 2.
        current in 0 until size -> if (step < 0) {
            if (current == 0) size - 1 else current - 1
        } else {
            if (current == size - 1) 0 else current + 1
        }
        // 当前 index 越界时回到合法边界
        else -> if (step < 0) size - 1 else 0
    }
    return target
}
