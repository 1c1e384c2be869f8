/*
 * Checks MemberSecurityFilter's rules. SVIP may pick any non-index security from the market, lower
 * levels only a favorite of the same type whose code matches ignoring case, and no level may pick
 * an index or a blank code.
 */
package quant.chan.client.screen.backtest

import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security
import quant.chan.client.screen.backtest.MemberSecurityFilter.isSecurityAllowed
import quant.chan.client.screen.backtest.MemberSecurityFilter.selectSecurities
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class MemberSecurityFilterTest {
    /**
     * bank is a stock favorite, index is an index favorite, and other is a stock outside the
     * favorites.
     */
    private val bank = Security("600036.SH", "600036", "招商银行", SecurityType.STK)
    private val index = Security("000300.SH", "000300", "沪深300", SecurityType.IDX)
    private val other = Security("000001.SZ", "000001", "平安银行", SecurityType.STK)
    private val favorites = listOf(bank, index)

    @Test
    fun onlySvipChoosesFromTheWholeMarketAndNoLevelMayBacktestAnIndex() {
        // From bank, index and other, SVIP keeps both stocks in input order, while VIP and FREE
        // keep bank alone.
        assertEquals(listOf(bank, other), selectSecurities(MemberLevel.SVIP, listOf(bank, index, other), favorites))
        assertEquals(listOf(bank), selectSecurities(MemberLevel.VIP, listOf(bank, index, other), favorites))
        assertEquals(listOf(bank), selectSecurities(MemberLevel.FREE, listOf(bank, index, other), favorites))

        assertTrue(isSecurityAllowed(MemberLevel.SVIP, SecurityType.STK, other.code, favorites))
        assertFalse(isSecurityAllowed(MemberLevel.SVIP, SecurityType.IDX, index.code, favorites))
        assertFalse(isSecurityAllowed(MemberLevel.SVIP, SecurityType.STK, " ", favorites))
    }

    @Test
    fun belowSvipASecurityMustBeAFavoriteOfTheSameTypeWithTheCodeIgnoringCase() {
        assertTrue(isSecurityAllowed(MemberLevel.VIP, SecurityType.STK, "600036.sh", favorites))
        assertFalse(isSecurityAllowed(MemberLevel.VIP, SecurityType.STK, other.code, favorites))
        // bank's code under the IDX type fails because the matching favorite is a stock.
        assertFalse(isSecurityAllowed(MemberLevel.VIP, SecurityType.IDX, bank.code, favorites))
        assertFalse(isSecurityAllowed(MemberLevel.FREE, SecurityType.STK, other.code, favorites))
    }
}
