package app.chan.client.sync

/**
 * 알림 동기화 상태 스냅샷
 *
 * @param nextCheckDueMillis 다음 확인 예정 시각(없으면 null)
 * @param pendingWork 보류 중인 작업 여부
 * @param timeMetadataAvailable 시간 메타데이터 제공 여부
 * @param refreshSequence 갱신 시퀀스
 * @param failedAtMillis 실패 시각(없으면 null)
 * @param revision 데이터 revision
 */
data class SyncSnapshot(
    val revision: Long,
    val nextCheckDueMillis: Long? = null,
    val timeMetadataAvailable: Boolean = true,
    val pendingWork: Boolean = false,
    private val refreshSequence: Long = 0L,
    val failedAtMillis: Long? = null,
) {
    /**
     * refreshSequence is private but still takes part in equals, hashCode and copy, so snapshots
     * that differ only in it are unequal.
     */
    override fun toString(): String {
        return "NotificationSyncSnapshot(revision=$revision, nextCheckDueMillis=$nextCheckDueMillis, " +
            "timeMetadataAvailable=$timeMetadataAvailable, pendingWork=$pendingWork, " +
            "refreshSequence=$refreshSequence, failedAtMillis=$failedAtMillis)"
    }
}
