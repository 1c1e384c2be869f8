package chan.client.api

object FavoriteUtils {
// Moves to the candidate only when it directly follows the current value.
fun advanceIfConsecutive(current: Long, candidate: Long): Long =
    if (candidate == current + 1) candidate else current

/**
 * A forced refresh always catches up. Otherwise only a cursor below the target does.
 */
fun needsCatchUp(cursor: Long, target: Long, forceRefresh: Boolean): Boolean =
    forceRefresh || cursor < target

fun getFavoriteListPath(useCursor: Boolean): String =
    if (useCursor) "/favorite/v2/list" else "/favorite/list"
}
