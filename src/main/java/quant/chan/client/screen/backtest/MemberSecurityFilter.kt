/*
 * Decides which securities a member may backtest, by member level. SVIP members draw from
 * svipSecurityData and all other levels from vipSecurityCache, and indexes are always filtered
 * out. A single security passes only if it is not an index and has a code. Beyond that, the member
 * must be SVIP, or the security's type and case-insensitive code must appear in svipSecurityData.
 */
@file:JvmName("MemberSecurityFilter")

package quant.chan.client.screen.backtest

import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security

object MemberSecurityFilter {
fun selectSecurities(
    memberLevel: MemberLevel,
    svipSecurityData: List<Security>,
    vipSecurityCache: List<Security>,
): List<Security> {
    val baseData = when (memberLevel) {
        MemberLevel.SVIP -> svipSecurityData
        else -> vipSecurityCache
    }
    return baseData.filterNot { security -> security.type == SecurityType.IDX }
}

fun isSecurityAllowed(
    memberLevel: MemberLevel,
    securityType: SecurityType,
    code: String,
    svipSecurityData: List<Security>,
): Boolean {
    // This is checked before the level, so indexes and blank codes are refused even for SVIP.
    if (securityType == SecurityType.IDX || code.isBlank()) return false
    if (memberLevel == MemberLevel.SVIP) return true
    return svipSecurityData.any { security ->
        security.type == securityType && security.code.equals(code, ignoreCase = true)
    }
}

fun getUpgradeHint(memberLevel: MemberLevel): String {
    return when (memberLevel) {
        MemberLevel.SVIP -> "SVIP 可搜索全市场证券，不支持指数回测"
        MemberLevel.VIP -> "VIP 仅可搜索自选证券，不支持指数回测"
        else -> "升级 VIP 后可回测自选证券，不支持指数回测"
    }
}
}
