package chan.client.chart.drawing

import app.chan.client.ApiClient
import app.chan.client.AppDispatchers
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal open class DrawingSync(
  private val clientProvider: () -> ApiClient?,
  private val repository: DrawingDocumentRepository,
  private val scope: CoroutineScope,
  private val mutex: Mutex,
  private val writeQueues: MutableMap<Triple<String, Long, String>, Mutex>,
  private val flushesQueued: MutableMap<Any, Pair<ChartTabIdentity, DrawingScope>>,
  private val pendingEntries: MutableMap<Pair<String, String>, PendingDrawingSnapshot>,
  private val mutableState: MutableStateFlow<DrawingMarketUiState>,
) {

  fun refreshDocument(client: String, scopeRef: DrawingScope, version: Long) {
    // UNDISPATCHED runs the coroutine on the caller's thread until its first suspension.
    scope.launch(start = CoroutineStart.UNDISPATCHED) {
      mutex.withLock {
        val scopeKey = scopeRef.wireKey()
        val scopeState = mutableState.value.scopes[scopeKey]
        if (isCurrentSession(client, version) && scopeState != null) {
          putEntry(scopeKey, scopeState.copy(guestPromptDismissed = true))
        }
      }
    }
  }

  private suspend fun syncDocument(
    client: String,
    scopeKey: String,
    scopeStateSnapshot: DrawingScopeState,
  ) {
    val identity = mutableState.value.identity
    val pendingSnapshot = pendingEntries[client to scopeKey]
    // A base left by an earlier failed sync takes priority over the current state.
    var base = pendingSnapshot?.base ?: (mutableState.value.scopes[scopeKey] ?: scopeStateSnapshot).document
    var desired = scopeStateSnapshot.document
    putEntry(scopeKey, scopeStateSnapshot)
    var saved: DrawingDocument? = null
    try {
      // Retry the save, merging in the stored document after each conflict.
      repeat(5) {
        try {
          // The loop always runs five times, but once a save succeeds later iterations skip it, so
          // at most five saves are attempted.
          if (saved == null) {
            saved =
              withContext(AppDispatchers.ioDispatcher) {
                saveDocument(client, scopeKey, desired)
              }
          }
        } catch (error: DrawingDocumentStoreException) {
          val latest =
            withContext(AppDispatchers.ioDispatcher) {
                loadLatestDocument(client, scopeKey)
            }
          desired = mergeDocumentChain(base, desired, latest, allowReplace = client == "anonymous")
          // The stored document becomes the base, so the next conflict merges only changes made
          // after it.
          base = latest
        }
      }
      val committed = saved ?: error("本机画线在多个窗口持续变化")
      pendingEntries.remove(client to scopeKey)
      // The state is only updated if the tab identity has not changed since the sync started.
      if (chartTabIdentityMatches(mutableState.value, client, identity)) {
        putEntry(
          scopeKey,
          scopeStateSnapshot.copy(document = committed, syncPending = false),
        )
      }
    } catch (error: CancellationException) {
      throw error
    } catch (error: Exception) {
      // Any failure, including five straight conflicts, keeps the merged state so a later sync
      // resumes from this base.
      pendingEntries[client to scopeKey] = PendingDrawingSnapshot(
        base = base,
        desired = desired,
      )
      if (chartTabIdentityMatches(mutableState.value, client, identity)) {
        putEntry(
          scopeKey,
          scopeStateSnapshot.copy(document = desired, syncPending = true),
        )
      }
    }
  }
}
