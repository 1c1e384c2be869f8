/*
 * Holds the reminder filter form as Compose observable state and turns it into a server filter
 * request. Edits to the mutable states trigger recomposition, while pageIndex and pageSize are
 * plain fields outside that tracking. toFilterRequest reads the current values at call time.
 */
package dzx.chan.client.userinfo

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import dzx.chan.client.api.data.TradePointAlertFilterRequest
import dzx.chan.client.api.data.TradePointReminderSignalSource
import dzx.chan.client.chart.enum.KlineFreq

internal class ReminderFilterFormState {
    val expanded: MutableState<Boolean> = mutableStateOf(false)
    val keyword: MutableState<String> = mutableStateOf("")
    val frequency: MutableState<KlineFreq?> = mutableStateOf<KlineFreq?>(null)
    val status: MutableState<String?> = mutableStateOf<String?>(null)
    val signalSource: MutableState<TradePointReminderSignalSource?> = mutableStateOf<TradePointReminderSignalSource?>(null)
    val tag: MutableState<String?> = mutableStateOf<String?>(null)

    /**
     * A plain var, so changing it does not by itself trigger recomposition.
     */
    var pageIndex: Int = 0
    var pageSize: Int = 0

    /**
     * A blank keyword becomes a null security code ("  " gives null, " 600 " gives "600");
     * frequency maps by code, source by enum name, and unset values stay null.
     */
    fun toFilterRequest(): TradePointAlertFilterRequest =
        TradePointAlertFilterRequest(
            securityCode = keyword.value.trim().takeIf { value -> value.isNotEmpty() },
            klineFreq = frequency.value?.code,
            lifecycleStatus = status.value,
            signalSource = signalSource.value?.name,
            signalType = tag.value,
        )
}
