/*
 * Wraps a rule list and a mapping function as an index-to-value function that maps each rule only
 * when asked.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertRuleResponse

class LazyItemMapper(
    private val items: List<TradePointAlertRuleResponse>,
    private val mapper: (TradePointAlertRuleResponse) -> Any
) : (Int) -> Any {
    fun mapAt(index: Int): Any = mapper(items[index])

    override fun invoke(index: Int): Any = mapAt(index)
}
