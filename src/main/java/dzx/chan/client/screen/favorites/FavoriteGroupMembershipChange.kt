/*
 * Holds one group's membership edit; applying it adds keys first and then removes them, so a key
 * in both sets ends up absent.
 */
package dzx.chan.client.screen.favorites

import dzx.chan.client.api.data.FavoriteGroup

/** 单分组成员变化 */
data class FavoriteGroupMembershipChange(
    val group: FavoriteGroup,
    val added: Set<String>,
    val removed: Set<String>,
) {
    fun applyChange(): FavoriteGroup = group.copy(members = (group.members + added) - removed)
}
