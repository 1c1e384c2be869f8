/*
 * Chooses security lists, checks and display text by member level. SVIP works with the full market
 * list. VIP is limited to custom securities, and a selection must match one of them. FREE shares
 * VIP's prompt and hint text but skips the matching check.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.enum.SecurityType
import dzx.chan.client.model.Security

internal fun pickSecurities(
    memberLevel: MemberLevel,
    svipAllList: List<Security>,
    customList: List<Security>
): List<Security> = if (memberLevel == MemberLevel.SVIP) svipAllList else customList

internal fun resetSecurity(security: Security): Security =
    security.copy(latestPrice = 0.0, change = 0.0, pctChg = 0.0)

internal fun hasMatchingSecurity(
    memberLevel: MemberLevel,
    selectedSecurityType: SecurityType?,
    selectedSecurityCode: String?,
    customList: List<Security>
): Boolean = if (memberLevel != MemberLevel.VIP) {
    // Every level except VIP passes, FREE included.
    true
} else {
    // VIP needs a type and a non-blank code that match a custom entry, with the code compared
    // ignoring case.
    selectedSecurityType != null &&
        !selectedSecurityCode.isNullOrBlank() &&
        customList.any { it.type == selectedSecurityType && it.code.equals(selectedSecurityCode, ignoreCase = true) }
}

internal fun searchPrompt(memberLevel: MemberLevel): String = when (memberLevel) {
    MemberLevel.SVIP -> "请选择证券"
    MemberLevel.VIP -> "请选择自选证券"
    MemberLevel.FREE -> "请选择自选证券"
}

internal fun searchHint(memberLevel: MemberLevel): String = when (memberLevel) {
    MemberLevel.SVIP -> "输入全市场证券代码、名称或拼音"
    MemberLevel.VIP -> "输入自选证券代码、名称或拼音"
    MemberLevel.FREE -> "输入自选证券代码、名称或拼音"
}

    /**
     * 当本地无标的时，如果是 SVIP且正在加载，优先反馈加载中。
     */
internal fun buildSecurityDescription(
    memberLevel: MemberLevel,
    selectedSecurityCode: String?,
    selectedSecurityType: SecurityType?,
    isLoadingSecurityCatalog: Boolean
): String = when {
    // A complete selection takes priority over the loading state at every level.
    !selectedSecurityCode.isNullOrBlank() && selectedSecurityType != null ->
        "${selectedSecurityCode} / ${selectedSecurityType.description} · ${if (memberLevel == MemberLevel.SVIP) "全市场" else "自选证券"}"

    isLoadingSecurityCatalog && memberLevel == MemberLevel.SVIP ->
        "正在加载全市场证券"

    memberLevel == MemberLevel.SVIP ->
        "SVIP 可搜索全市场证券"

    // After this branch, only FREE reaches the final else.
    memberLevel == MemberLevel.VIP ->
        "VIP 仅支持从自选证券中选择"

    else ->
        "升级 VIP 后可为自选证券创建提醒"
}
