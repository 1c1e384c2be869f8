/*
 * Enumerates price adjustment modes, each with a short code and a display label.
 */
package dzx.chan.client.chart.enum

import kotlinx.serialization.Serializable

@Serializable
enum class AdjustmentType(val code: String, val description: String) {
    QFQ("qfq","前复权"),
    HFQ("hfq","后复权"),
    NONE("none","未复权");

    companion object {
        fun of(s: String): AdjustmentType? {
            for (v in entries) {
                if (v.code == s || v.name == s || v.description == s) {
                    return v
                }
            }
            // of() matches code, constant name or label; an unmatched string gives null.
            return null
        }
    }
}
