/*
 * Enumerates bar frequencies, each with a code, a display label, its length in minutes and a
 * visibility flag; NONE is a hidden entry with zero minutes. low() and nextLowerOrNull() step down
 * one frequency, and confirmationChainToMinute1() repeats the latter to list a frequency with
 * every finer one.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.Serializable

@Serializable
enum class KlineFreq(val code: String, val description: String, val minutes: Int, val visible: Boolean) {

    NONE("", "", 0, false),
    MINUTE1("1min", "1分", 1, true),
    MINUTE5("5min", "5分", 5, true),
    MINUTE30("30min", "30分", 30, true),
    DAY("day", "日", 1440, true),
    WEEK("week", "周", 10080, true),
    MONTH("month", "月", 43200, true);

    /**
     * Unlike nextLowerOrNull(), this never returns null: NONE maps to MONTH and MINUTE1 maps back
     * up to MINUTE5.
     */
    fun low(): KlineFreq {
        return when(this) {
            NONE -> MONTH
            MONTH -> WEEK
            WEEK -> DAY
            DAY -> MINUTE30
            MINUTE30 -> MINUTE5
            MINUTE5 -> MINUTE1
            MINUTE1 -> MINUTE5
        }
    }

    fun nextLowerOrNull(): KlineFreq? {
        return when (this) {
            MONTH -> WEEK
            WEEK -> DAY
            DAY -> MINUTE30
            MINUTE30 -> MINUTE5
            MINUTE5 -> MINUTE1
            MINUTE1, NONE -> null
        }
    }

    /**
     * Example: DAY yields DAY, MINUTE30, MINUTE5, MINUTE1, and the loop stops when MINUTE1 maps to
     * null.
     */
    fun confirmationChainToMinute1(): List<KlineFreq> {
        if (this == NONE) return emptyList()
        val result = mutableListOf<KlineFreq>()
        var current: KlineFreq? = this
        while (current != null) {
            result += current
            current = current.nextLowerOrNull()
        }
        return result
    }

    companion object {
        fun of(s: String): KlineFreq {

            for (v in KlineFreq.entries) {
                if (v.code == s || v.name == s || v.description == s) {
                    return v
                }
            }
            // Unknown strings fall back to NONE rather than null, unlike AdjustmentType.of().
            return NONE
        }
    }
}
