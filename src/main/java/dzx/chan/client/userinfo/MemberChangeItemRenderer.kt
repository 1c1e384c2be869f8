/*
 * Renders one member change record as a tinted, rounded card inside a lazy list, finding the
 * record by index in the list given at construction. The card starts with a title row holding the
 * change kind and a signed, colored day count. Below it come the change time, the level before and
 * after, the expiry dates before and after, the amount paid and, when present, the reason. Missing
 * values show as "-". The kind label and the amount text come from the two private helpers at the
 * end of the file.
 */
package dzx.chan.client.userinfo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import dzx.chan.client.api.data.MemberChangeLogResponse
import app.chan.client.mobile.MobileCompatibleText
import app.chan.client.theme.marketColorMode

/**
 * 会员变更记录列表中的单条记录。
 */
class MemberChangeItemRenderer(
    private val items: List<MemberChangeLogResponse>
) {

    /**
     * Must run inside a LazyItemScope, and i must be a valid index into items or the lookup
     * throws.
     */
    @Composable
    fun LazyItemScope.RenderItem(
        i: Int
    ) {
        val response = items[i]
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(6.dp),
            color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f)
        ) {
            Column(
                modifier = Modifier.padding(14.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                val changedDays = response.changedDays
                // Only positive counts get an explicit plus sign: 3 gives "+3 天", -2 gives "-2 天"
                // and 0 gives "0 天".
                val daysText = if (changedDays == null) {
                    "-"
                } else {
                    if (changedDays > 0) "+${changedDays} 天" else "${changedDays} 天"
                }
                // The color follows the sign: a gain uses the market up color, a loss the down
                // color, and null or zero the plain onSurface color.
                val daysColor = when {
                    changedDays == null -> {
                        MaterialTheme.colorScheme.onSurface
                    }
                    changedDays > 0 -> {
                        MaterialTheme.marketColorMode.up
                    }
                    changedDays < 0 -> {
                        MaterialTheme.marketColorMode.down
                    }
                    else -> {
                        MaterialTheme.colorScheme.onSurface
                    }
                }
                // SpaceBetween keeps the kind label at the start and the day count at the end of
                // the row.
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // An unknown change type shows its raw value, and a blank one falls back to a
                    // generic label.
                    MobileCompatibleText(
                        text = changeTypeLabel(response.changeType),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium
                    )
                    MobileCompatibleText(
                        text = daysText,
                        color = daysColor,
                        fontWeight = FontWeight.Bold
                    )
                }
                // Every 'T' in the timestamp is replaced by a space, so the date and time read as
                // separate words; a null time shows "-".
                MobileCompatibleText(
                    text = "变动时间：${
                        response.createTime
                            ?.replace('T', ' ')
                            ?: "-"
                    }"
                )
                // Null levels print "-" on either side of the arrow.
                val beforeLevel = response.beforeLevel ?: "-"
                val afterLevel = response.afterLevel ?: "-"
                MobileCompatibleText(
                    text = "会员等级：$beforeLevel → $afterLevel"
                )
                // Only the first ten characters are kept, which is the date part of a date-time
                // string; shorter strings pass through whole.
                val beforeExpire = response.beforeExpireAt
                    ?.take(10)
                    ?: "-"
                val afterExpire = response.afterExpireAt
                    ?.take(10)
                    ?: "-"
                MobileCompatibleText(
                    text = "到期时间：$beforeExpire → $afterExpire"
                )
                // Only positive amounts appear: cash as "¥" with two decimals in the default
                // locale, points with "积分", joined by " + " when both are present, and "-" when
                // neither is.
                MobileCompatibleText(
                    text = "支付金额：${formatChangeAmount(response)}"
                )
                // The reason line is left out entirely when the reason is null, empty or only
                // whitespace.
                response.reason
                    ?.takeIf { it.isNotBlank() }
                    ?.let {
                        MobileCompatibleText(
                            text = "变动原因：$it"
                        )
                    }
            }
        }
    }
}

/** The change's kind by the order types the server uses; an unknown kind shows as sent. */
private fun changeTypeLabel(changeType: String): String = when (changeType) {
    "BUY" -> "购买"
    "RENEW" -> "续期"
    "UPGRADE" -> "升级"
    "DOWNGRADE" -> "降级"
    "POINTS_EXCHANGE" -> "积分兑换"
    else -> changeType.ifBlank { "权益变动" }
}

/** Cash and points paid for the change, "-" when neither. */
private fun formatChangeAmount(response: MemberChangeLogResponse): String =
    listOfNotNull(
        response.cashAmount?.takeIf { it > 0 }?.let { "¥" + String.format("%.2f", it) },
        response.pointsAmount?.takeIf { it > 0 }?.let { "$it 积分" },
    ).joinToString(" + ").ifBlank { "-" }
