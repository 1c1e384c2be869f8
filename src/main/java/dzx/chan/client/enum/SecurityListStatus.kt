/*
 * Enumerates the listing states of a security, each with a Chinese description, and serializes
 * under a fixed qualified name.
 */
package dzx.chan.client.enum

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("dzx.chan.client.enum.SecurityListStatus")
enum class SecurityListStatus(val description: String) {
    /**
     * 上市：证券已在证券交易所发行并在市场上交易。
     */
    L("上市"),

    /**
     * 退市：证券已从证券交易所撤销，不再交易。
     */
    D("退市"),

    /**
     * 暂停上市：证券交易所暂时停止了证券的上市交易。
     */
    P("暂停上市");
}
