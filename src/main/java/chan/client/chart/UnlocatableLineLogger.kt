/*
 * Suspend callback that shows a warning toast giving how many drawn lines cannot be placed exactly
 * in the current market range; a count of zero or less shows nothing.
 */
package chan.client.chart

import dzx.chan.client.userinfo.ToasterViewModel
import kotlinx.coroutines.CoroutineScope

internal class UnlocatableLineLogger(private val count: Int) : (suspend (CoroutineScope) -> Unit) {
    override suspend operator fun invoke(scope: CoroutineScope) {
        if (count > 0) {
            ToasterViewModel.showWarning("$count 条画线在当前行情范围无法精确定位")
        }
    }
}
