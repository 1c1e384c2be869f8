/*
 * Enumerates client platforms, each with a display label, a description and a timeout in
 * milliseconds.
 */
package chan.client.api

enum class ClientPlatform(
    val label: String,
    val description: String,
    val timeoutMillis: Int
) {
    DESKTOP("桌面端", "桌面客户端", 30_000),
    MOBILE("手机移动端", "手机 App / 手机网页", 5_000),
    WEB("Web 端", "电脑浏览器", 10_000);
}
