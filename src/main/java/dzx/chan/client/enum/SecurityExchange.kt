/*
 * Lists the stock exchanges, each carrying country, code, area, description and short-name labels.
 * It also maps any of those labels back to an entry. Serialization goes through
 * SecurityExchangeSerializer, which writes the code and reads values through of.
 */
package dzx.chan.client.enum

import kotlinx.serialization.Serializable

@Serializable(with = SecurityExchangeSerializer::class)
enum class SecurityExchange(
    val country: String,
    val code: String,
    val area: String,
    val description: String,
    val simpleName: String
) {
    /**
     * Returned for null, empty or unmatched input.
     */
    NONE(
        country = "",
        code = "",
        area = "",
        description = "",
        simpleName = ""
    ),
    SSE(
        country = "CN",
        code = "SH",
        area = "上海",
        description = "上交所",
        simpleName = "沪"
    ),
    SZSE(
        country = "CN",
        code = "SZ",
        area = "深圳",
        description = "深交所",
        simpleName = "深"
    ),
    BSE(
        country = "CN",
        code = "BJ",
        area = "北京",
        description = "北交所",
        simpleName = "北"
    );

    companion object {
        /**
         * Compares case-insensitively against code, description, name, area and simple name,
         * checking entries in declaration order and taking the first hit; e.g. "sz", "SZSE" and
         * "深圳" all give SZSE, and unmatched text gives NONE.
         */
        fun of(code: String?): SecurityExchange {
            if (code.isNullOrEmpty()) {
                return NONE
            }

            // Trimming lets padded input such as " SH " still match SSE.
            val trimmedCode = code.trim()

            return SecurityExchange.entries.firstOrNull {
                it.code.equals(trimmedCode, true) ||
                        it.description.equals(trimmedCode, true) ||
                        it.name.equals(trimmedCode, true) ||
                        it.area.equals(trimmedCode, true) ||
                        it.simpleName.equals(trimmedCode, true)
            } ?: NONE
        }
    }
}
