package app.chan.client.sync

/**
 * 사용자별 동기화 식별자
 */
data class UserSyncIdentity(
    val account: String,
    val epoch: Long,
)
