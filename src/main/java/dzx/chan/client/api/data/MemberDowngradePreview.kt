/*
 * Holds a serializable, immutable, Compose-stable snapshot of a plan downgrade preview: prices,
 * daily rates, expiry timestamps, and remaining versus converted seconds.
 */
package dzx.chan.client.api.data

import androidx.compose.runtime.Stable
import kotlinx.serialization.Serializable

/**
 * Only pointsPrice has a default, so decoding input without it gives null; every other field,
 * including nullable cashPrice, must be present in the input.
 */
@Serializable
@Stable
data class MemberDowngradePreview(
  val planCode: String,
  val planName: String,
  val purchasedMonths: Int,
  val purchasedDays: Int,
  val cashPrice: Double?,
  val pointsPrice: Long? = null,
  val svipDailyPrice: Double,
  val vipDailyPrice: Double,
  val calculatedAt: String,
  val svipExpireAt: String,
  val remainingSeconds: Long,
  val convertedSeconds: Long,
  val estimatedVipExpireAt: String,
)
