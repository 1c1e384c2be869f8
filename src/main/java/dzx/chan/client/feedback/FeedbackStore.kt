package dzx.chan.client.feedback

import app.chan.client.sync.MonotonicClock
import app.chan.client.sync.SyncSnapshot
import dzx.chan.client.api.data.FeedbackDetail
import dzx.chan.client.api.data.FeedbackItem
import dzx.chan.client.api.data.FeedbackPage
import dzx.chan.client.api.data.FeedbackSummary
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FeedbackStore(
  private val repository: FeedbackRepository,
  private val sessionProvider: () -> FeedbackSession?,
) {
  private val mutableState = MutableStateFlow(FeedbackState())
  val state: StateFlow<FeedbackState> = mutableState.asStateFlow()

  private var target: String? = null
  private var generation = 0L
  private var version = 0L
  private var reloadRequested = false
  private var requestSeq = 0L
  private var latestReplyRevision = 0L
  private val loadMutex = Mutex()
  private var lastSyncTime: Long? = null

  fun setTarget(account: String?) {
    if (target == account) return
    target = account
    reloadRequested = false
    // Bumping generation makes every in-flight request for the previous account discard its
    // result.
    generation += 1
    version += 1
    requestSeq += 1
    latestReplyRevision = 0L
    lastSyncTime = null
    mutableState.value = FeedbackState()
  }

  fun reset(reloadRequested: Boolean = false) {
    this.reloadRequested = reloadRequested
    version += 1
    invalidateRequests()
    mutableState.update { it.copy(items = emptyList(), page = 1, loading = false, error = null, appending = false) }
  }

  fun clearMessage() {
    mutableState.update { it.copy(noticeVisible = false) }
  }

  fun invalidateRequests() {
    requestSeq += 1
    mutableState.update { it.copy(detail = null, detailLoading = false, detailError = null, readError = null) }
  }

  suspend fun refreshSummary(revision: Long? = null): Boolean = loadMutex.withLock {
    // This revision was already applied, so there is nothing to fetch.
    if (revision != null && state.value.revision >= revision) return true
    val session = currentSession() ?: return false
    val gen = generation
    val started = MonotonicClock.elapsedMillis()
    try {
      val summary = repository.getSummary(session.accessToken)
      if (!isCurrent(session, gen)) return false
      applySummary(summary)
      lastSyncTime = null
      return true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Remember when the failed sync started, but only for the same account and generation. A
      // success clears it.
      if (isCurrent(session, gen)) lastSyncTime = started
      return false
    }
  }

  fun buildRequest(): SyncSnapshot =
    SyncSnapshot(state.value.revision, failedAtMillis = lastSyncTime)

  suspend fun loadPages(page: Int = state.value.page, append: Boolean = false) {
    if (append && state.value.loading) return
    val session = currentSession() ?: return
    // An append is merged into the current items, not used to replace them. During a reload this
    // holds only for an append of the next page.
    val fillingAllLoadedPages = append && (!reloadRequested || page == state.value.page + 1)
    val gen = generation
    // Each load takes a new version. A reset, or any newer load, makes this result stale so it is
    // dropped.
    val seq = ++version
    mutableState.update { it.copy(loading = true, error = null, appending = fillingAllLoadedPages) }
    try {
      // On reload, fetch every page up to the requested one so the list keeps its length.
      val result = if (reloadRequested && !fillingAllLoadedPages && page > 1) {
        val first = repository.getPage(session.accessToken, 1)
        // Never fetch past the server's page count, even if the old page number was higher.
        val lastPage = minOf(page, pageCountOf(first))
        val items = first.items.toMutableList()
        var last = first
        for (nextPage in 2..lastPage) {
          last = repository.getPage(session.accessToken, nextPage)
          items += last.items
        }
        // Keep the last fetched page's number and total, so state.page ends on the deepest page
        // loaded. Items that shifted across page boundaries between requests would otherwise show
        // up twice.
        last.copy(items = items.distinctBy { it.id })
      } else repository.getPage(session.accessToken, page)
      // Drop the result if the account or generation changed, or a newer load started meanwhile.
      if (!isCurrent(session, gen) || seq != version) return
      // The requested page no longer exists; load the last one instead.
      if (reloadRequested && result.page > pageCountOf(result)) {
        loadPages(pageCountOf(result), false)
        return
      }
      mutableState.update {
        it.copy(
          items = if (fillingAllLoadedPages) (it.items + result.items).distinctBy(FeedbackItem::id) else result.items,
          page = result.page,
          total = result.total,
          loading = false,
          appending = false,
        )
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      if (isCurrent(session, gen) && seq == version) mutableState.update { it.copy(loading = false, error = e.message ?: "反馈历史加载失败", appending = false) }
    }
  }

  suspend fun syncReadState(detail: FeedbackDetail) {
    val session = currentSession() ?: return
    // Only mark read if this detail is still the one shown and it has unread replies.
    if (state.value.detail != detail || detail.item.latestReplySeq <= detail.item.readReplySeq) return
    val gen = generation
    val latestReplySeq = detail.item.latestReplySeq
    try {
      val summary = repository.markRead(session.accessToken, detail.item.id, latestReplySeq)
      if (!isCurrent(session, gen)) return
      applySummary(summary)
      mutableState.update { current ->
        val currentDetail = current.detail
        val nextDetail = if (currentDetail?.item?.id == detail.item.id) {
          currentDetail.copy(
            item = currentDetail.item.copy(readReplySeq = maxOf(currentDetail.item.readReplySeq, latestReplySeq)),
          )
        } else {
          currentDetail
        }
        current.copy(
          items = current.items.map {
            if (it.id == detail.item.id) {
              it.copy(readReplySeq = maxOf(it.readReplySeq, latestReplySeq))
            } else {
              it
            }
          },
          detail = nextDetail,
          readError = null,
        )
      }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      if (isCurrent(session, gen)) mutableState.update { it.copy(readError = e.message ?: "已读同步失败") }
    }
  }

  suspend fun submitFeedback(content: String): Boolean {
    if (state.value.submitting) return false
    // A refused body says why, where the dialog shows a failed submit.
    if (content.isBlank() || content.length > 1000) {
      mutableState.update { it.copy(submitError = if (content.isBlank()) "请输入反馈内容" else "反馈内容不能超过 1000 字") }
      return false
    }
    val session = currentSession() ?: return false
    val gen = generation
    mutableState.update { it.copy(submitting = true, submitError = null) }
    return try {
      repository.submitCommit(session.accessToken, content.trim())
      if (!isCurrent(session, gen)) return false
      refreshSummary(null)
      loadPages(1, false)
      true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      if (isCurrent(session, gen)) mutableState.update { it.copy(submitting = false, submitError = e.message ?: "提交失败，请稍后重试") }
      false
    } finally {
      // submitting is cleared on every path, but only while the same account is still current.
      if (isCurrent(session, gen)) mutableState.update { it.copy(submitting = false) }
    }
  }

  suspend fun submitReply(id: String) {
    val session = currentSession() ?: return
    val gen = generation
    val seq = ++requestSeq
    mutableState.update { it.copy(detail = null, detailLoading = true, detailError = null, readError = null) }
    try {
      val result = repository.getDetail(session.accessToken, id)
      if (isCurrent(session, gen) && seq == requestSeq) mutableState.update { it.copy(detail = result, detailLoading = false) }
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      if (isCurrent(session, gen) && seq == requestSeq) mutableState.update { it.copy(detailLoading = false, detailError = e.message ?: "回复加载失败") }
    }
  }

  private fun applySummary(summary: FeedbackSummary) {
    // Summaries older than the stored revision are ignored, so revision never goes backwards.
    if (summary.revision < state.value.revision) return
    // The notice is raised only for a reply revision above the highest seen for this account. It
    // stays up only while unread replies remain.
    val hasNewReply = summary.unreadFeedbackCount > 0L && summary.replyRevision > latestReplyRevision
    latestReplyRevision = maxOf(latestReplyRevision, summary.replyRevision)
    mutableState.update {
      it.copy(
        unreadCount = summary.unreadFeedbackCount,
        revision = summary.revision,
        replyRevision = summary.replyRevision,
        noticeVisible = summary.unreadFeedbackCount > 0L && (it.noticeVisible || hasNewReply),
      )
    }
  }

  private fun currentSession(): FeedbackSession? =
    sessionProvider()?.takeIf { it.account == target }

  private fun isCurrent(session: FeedbackSession, gen: Long): Boolean =
    gen == generation && currentSession()?.account == session.account

  private fun pageCountOf(result: FeedbackPage): Int =
    if (result.total == 0L) {
      1
    } else {
      // Ceiling division: total 45 with size 20 gives (44 / 20) + 1 = 3 pages. A size of 0 counts
      // as 1, and the count is capped at Int.MAX_VALUE.
      minOf((result.total - 1L) / maxOf(result.size, 1) + 1L, Int.MAX_VALUE.toLong()).toInt()
    }
}
