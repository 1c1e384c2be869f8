/*
 * Filters and orders favorite lists and works out group membership edits. Group members are
 * matched by a key made of the security's type name and code. filterItems narrows the list by
 * chip, country and type, then pinnedFirst puts pinned items ahead. Drag moves keep pinned items
 * ahead of the rest.
 */
package dzx.chan.client.screen.favorites

import dzx.chan.client.api.data.FavoriteGroup
import dzx.chan.client.api.data.FavoriteItem
import dzx.chan.client.model.Security

/**
 * Group member sets hold keys in this format.
 */
fun securityKey(s: Security): String = "${s.type.name}.${s.code}"

fun filterItems(
    items: List<FavoriteItem>,
    groups: List<FavoriteGroup>,
    chip: String,
    country: String?,
    typeName: String?,
): List<FavoriteItem> {
    val selectedGroup = groups.find { it.id == chip }
    val isUngrouped = chip == "ungrouped"
    // For the "ungrouped" chip, groupedKeys is the union of every group's members. For a group id,
    // it is that group's members. An unknown chip gives null, which keeps every item.
    val groupedKeys = if (isUngrouped) {
        buildSet { groups.forEach { group -> addAll(group.members) } }
    } else {
        selectedGroup?.members
    }
    val filtered = items.filter { item ->
        val security = item.security
        // With "ungrouped", an item is kept when its key is absent from groupedKeys; with a group,
        // it is kept when the key is present.
        val belongsToChip = groupedKeys == null || (securityKey(security) in groupedKeys) != isUngrouped
        belongsToChip &&
            (country == null || security.exchange.country == country) &&
            (typeName == null || security.type.name == typeName)
    }
    return pinnedFirst(filtered)
}

/** 置顶的证券始终排在最前，其余保持原相对顺序（稳定分区） */
fun pinnedFirst(items: List<FavoriteItem>): List<FavoriteItem> {
    // A null pinned flag counts as not pinned. If nothing is pinned, the list is returned
    // unchanged.
    if (items.none { it.pinned == true }) return items
    val (pinned, others) = items.partition { it.pinned == true }
    return pinned + others
}

/**
 * 返回 [index] 所在的置顶分区（置顶或非置顶）；仅在该分区内重排即可保证“置顶项
 * 始终在非置顶项之前”的不变量。
 */
fun pinnedRange(items: List<FavoriteItem>, index: Int): IntRange {
    val pinned = items[index].pinned == true
    // Expects a pinned-first list: for flags [T,T,F,F,F], index 3 gives 2..4.
    val start = items.indexOfFirst { (it.pinned == true) == pinned }
    val end = items.indexOfLast { (it.pinned == true) == pinned }
    return start..end
}

/**
 * 在原列表中将 [from] 移到 [to]，但严禁跨置顶/非置顶分区：若 [to] 不在
 * [from] 同一分区则返回原列表。这样置顶项恒在非置顶项之前，拖拽既不能把
 * 收藏拖为置顶，也不能把置顶拖为非置顶。
 */
fun moveWithinPinned(items: List<FavoriteItem>, from: Int, to: Int): List<FavoriteItem> {
    if (from !in items.indices || to !in items.indices || from == to) return items
    val pinned = items[from].pinned == true
    if ((items[to].pinned == true) != pinned) return items
    // Example: flags [T,F,T,F] with from 1 and to 3 swaps the items at positions 1 and 3, and the
    // pinned slots 0 and 2 keep their items.
    val sectionIndices = items.indices.filter { (items[it].pinned == true) == pinned }
    val section = sectionIndices.map { items[it] }.toMutableList()
    // toPos is taken before the removal, so inserting there lands the item on the target's
    // position within the section.
    val toPos = sectionIndices.indexOf(to)
    val moved = section.removeAt(sectionIndices.indexOf(from))
    section.add(toPos, moved)
    val result = items.toMutableList()
    sectionIndices.forEachIndexed { secIdx, origIdx -> result[origIdx] = section[secIdx] }
    return result
}

/** 两列表长度不同，或任一位置上的证券不同，则返回 true。 */
fun hasDifferentSecurities(left: List<FavoriteItem>, right: List<FavoriteItem>): Boolean =
    left.size != right.size || left.indices.any { !left[it].security.isSame(right[it].security) }

fun hasSameSecurities(left: List<FavoriteItem>, right: List<FavoriteItem>): Boolean = !hasDifferentSecurities(left, right)

/**
 * Every target group gains all keys and every other group loses them, so the whole membership is
 * rewritten rather than given as a delta.
 */
fun applyMemberChanges(
    groups: List<FavoriteGroup>,
    keys: Set<String>,
    targetGroupIds: Set<String>,
): List<FavoriteGroup> = groups.map { group ->
    group.copy(
        members = if (group.id in targetGroupIds) group.members + keys else group.members - keys,
    )
}

fun buildMembershipChanges(
    groups: List<FavoriteGroup>,
    keys: Set<String>,
    selections: Map<String, Boolean>,
): List<FavoriteGroupMembershipChange> = groups.mapNotNull { group ->
    val nextContains = selections[group.id] ?: return@mapNotNull null

    // Groups missing from selections are skipped. Keys {a,b} against members {a} with selection
    // true give added {b}.
    val added = if (nextContains) keys - group.members else emptySet()
    val removed = if (nextContains) emptySet() else keys.intersect(group.members)
    // Selections that change nothing produce no entry.
    if (added.isEmpty() && removed.isEmpty()) return@mapNotNull null

    FavoriteGroupMembershipChange(group, added, removed)
}

fun findIndexPair(
    items: List<FavoriteItem>,
    sourceItems: List<FavoriteItem>,
    indexA: Int,
    indexB: Int,
): Pair<Int, Int>? {
    // The indices refer to sourceItems. Each one maps to the first item in items with the same
    // security. Null comes back for an out-of-range index, a security not found in items, or two
    // positions that match the same item.
    val securityA = sourceItems.getOrNull(indexA)?.security ?: return null
    val securityB = sourceItems.getOrNull(indexB)?.security ?: return null

    val newIndexA = items.indexOfFirst { it.security.isSame(securityA) }
    val newIndexB = items.indexOfFirst { it.security.isSame(securityB) }
    return (newIndexA to newIndexB).takeIf { newIndexA >= 0 && newIndexB >= 0 && newIndexA != newIndexB }
}
