package chan.client.alert

import dzx.chan.client.api.data.TradePointAlertResponse
import kotlin.math.max

class TradePointAlertCache(
  private val maxSize: Int = 2048
) {
  fun record(response: TradePointAlertResponse) {
    if (response.id.isBlank()) return
    observe(response)
  }

  fun markAllRead() {
    observations.replaceAll { _, observation -> observation.copy(read = true) }
  }

  // Hands an alert out for realtime delivery at most once, and only while it is unread and still valid.
  fun consumeUpdate(response: TradePointAlertResponse): TradePointAlertResponse? {
    if (response.id.isBlank()) return null
    val observation = observe(response)
    if (
      observation.consumedRealtime ||
      observation.read ||
      observation.status == "INVALIDATED" ||
      response.lifecycleStatus == "INVALIDATED"
    ) {
      return null
    }
    observations[response.id] = observation.copy(consumedRealtime = true)
    // Returns the merged cached lifecycle rather than the incoming one.
    return response.copy(
      lifecycleStatus = observation.status,
      lifecycleVersion = observation.version,
      read = observation.read
    )
  }

  private fun observe(response: TradePointAlertResponse): Observation {
    val current = observations[response.id]
    val observation = if (current == null) {
      Observation(response.lifecycleVersion, response.lifecycleStatus, response.read)
    } else {
      // Version only grows, status changes only on a strictly newer version, and read is sticky:
      // (3, A) plus (2, B) stays (3, A).
      current.copy(
        version = max(current.version, response.lifecycleVersion),
        status = if (response.lifecycleVersion > current.version) response.lifecycleStatus else current.status,
        read = current.read || response.read
      )
    }
    observations[response.id] = observation
    // Evict the oldest entries once the cache grows past its limit.
    while (observations.size > maxSize) {
      // Re-putting a key keeps its insertion position, so this evicts the earliest-inserted id,
      // not the least recently updated one.
      val oldest = observations.keys.first()
      observations.remove(oldest)
    }
    return observation
  }

  private val observations = LinkedHashMap<String, Observation>()

  private data class Observation(
    val version: Long,
    val status: String,
    val read: Boolean,
    val consumedRealtime: Boolean = false
  )
}
