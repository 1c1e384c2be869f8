/*
 * Decides monitor access and monitor count limits from login state, membership level and status.
 * resolveAccess checks login first, then requires an active, non-FREE membership; currentAccess
 * feeds it the live global state.
 */
package app.chan.client.monitor

import app.chan.client.GlobalViewModel
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberStatus
import dzx.chan.client.enum.PlatformType

object MembershipPolicy {
    fun resolveAccess(
        loggedIn: Boolean,
        level: MemberLevel,
        status: MemberStatus,
    ): AccessLevel =
        when {
            !loggedIn -> AccessLevel.LOGIN_REQUIRED
            // An inactive paid level still needs membership, e.g. SVIP with a non-ACTIVE status
            // gives MEMBERSHIP_REQUIRED.
            status != MemberStatus.ACTIVE || level == MemberLevel.FREE -> AccessLevel.MEMBERSHIP_REQUIRED
            else -> AccessLevel.ALLOWED
        }

    fun currentAccess(): AccessLevel =
        GlobalViewModel.instance.stateFlow.value.let { state ->
            resolveAccess(
                loggedIn = GlobalViewModel.instance.isLoggedIn,
                level = state.memberLevel,
                status = state.memberStatus,
            )
        }

    fun isSupportedPlatform(type: PlatformType): Boolean =
        type == PlatformType.Desktop || type == PlatformType.Web || type == PlatformType.Tablet

    fun maxMonitors(
        level: MemberLevel,
        status: MemberStatus,
    ): Int =
        when {
            // Any non-active status caps monitors at 0 whatever the level, so monitorLimitMessage
            // returns its upgrade message.
            status != MemberStatus.ACTIVE -> 0
            else -> when (level) {
                MemberLevel.FREE -> 0
                MemberLevel.VIP -> 100
                MemberLevel.SVIP -> 300
            }
        }

    fun monitorLimitMessage(
        level: MemberLevel,
        status: MemberStatus,
        count: Int,
    ): String? {
        val max = maxMonitors(level, status)
        return when {
            max == 0 -> "当前会员创建盯盘上限为 0，请升级为有效 VIP/SVIP 用户"
            // A count equal to max already blocks creation: a VIP with 100 monitors gets this
            // message, while one with 99 gets null.
            count >= max -> "已达到 ${level.name} 用户的盯盘数量上限（$max 个），请先删除部分盯盘后再创建"
            else -> null
        }
    }

    fun identityFlag(flag: Boolean): Boolean = flag
}
