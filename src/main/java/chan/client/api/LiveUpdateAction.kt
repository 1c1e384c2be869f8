package chan.client.api

/**
 * 报价送达时的处理决策。
 *
 * - [ACCEPT]: 按增量接收。
 * - [IGNORE]: 旧 epoch 或 revision 未前进的报价，丢弃。
 * - [RECONCILE]: 检测到连续性断裂，需要按当前位置补差。
 */
enum class LiveUpdateAction {
    ACCEPT,
    IGNORE,
    /**
     * The tracker rate-limits this to one per 30 seconds.
     */
    RECONCILE,
}
