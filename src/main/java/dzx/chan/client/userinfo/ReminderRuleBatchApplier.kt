/*
 * Applies one delete, enable or disable action to reminder rules one at a time through the
 * injected calls. It gathers the rules that end in the wanted state and the ids that failed. The
 * caller's enabledCheck is polled before and after each call, and the whole batch returns null
 * once it turns false.
 */
package dzx.chan.client.userinfo

import dzx.chan.client.api.data.TradePointAlertRuleIdRequest
import dzx.chan.client.api.data.TradePointAlertRuleResponse
import dzx.chan.client.api.data.TradePointAlertRuleSaveRequest
import java.util.concurrent.CancellationException

object ReminderRuleBatchApplier {
internal suspend fun applyRuleActionBatch(
    rules: List<TradePointAlertRuleResponse>,
    action: ReminderAction,
    enabledCheck: () -> Boolean,
    deleteCall: suspend (TradePointAlertRuleIdRequest) -> Result<Unit>,
    saveCall: suspend (TradePointAlertRuleSaveRequest) -> Result<TradePointAlertRuleResponse?>,
): ReminderRuleBatchResult? {
    val succeeded = mutableListOf<TradePointAlertRuleResponse>()
    val failedIds = mutableSetOf<String>()
    val enabled = action == ReminderAction.ENABLE
    // Duplicate ids are handled once, so a rule listed twice costs one call.
    for (rule in rules.distinctBy { item -> item.id }) {
        if (!enabledCheck()) {
            return null
        }
        // A successful save that returns no rule counts as a failure for that id; a rule already
        // in the target state succeeds without any call.
        val result = when {
            action == ReminderAction.DELETE -> deleteCall(TradePointAlertRuleIdRequest(rule.id)).map { rule }
            rule.enabled == enabled -> Result.success(rule)
            else -> saveCall(rule.toSaveRequest(enabled = enabled)).fold(
                onSuccess = { saved ->
                    saved?.let { savedRule -> Result.success(savedRule) }
                        ?: Result.failure(IllegalArgumentException("服务端未返回${action.label}后的提醒规则"))
                },
                onFailure = { error -> Result.failure(error) },
            )
        }
        // Checked again after the call, so a result that arrives after the check turns false is
        // dropped.
        if (!enabledCheck()) {
            return null
        }
        val error = result.exceptionOrNull()
        // Cancellation propagates instead of marking the rule as failed.
        if (error is CancellationException) {
            throw error
        }
        result.fold(
            onSuccess = { updated -> succeeded += updated },
            onFailure = { failedIds += rule.id },
        )
    }
    return ReminderRuleBatchResult(
        succeeded = succeeded,
        failedIds = failedIds,
    )
}
}

// The save request that writes [this] rule back as it stands, switched to [enabled].
internal fun TradePointAlertRuleResponse.toSaveRequest(enabled: Boolean = this.enabled) = TradePointAlertRuleSaveRequest(
    id, securityScope, securityType, securityCode, securityName, signalTypes, klineFreq, adjustmentType, signalSource,
    algorithmConfig, syncDeleteWithFavorite, enabled,
)
