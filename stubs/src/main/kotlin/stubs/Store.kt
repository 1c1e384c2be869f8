// Stands in for the backend's user database: accounts, sessions and everything a user saves, kept in memory
// and written to <data folder>/state.json after each change (read back at start).
package stubs

import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter

val ZONE: ZoneId = ZoneId.of("Asia/Shanghai")
private val DT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
fun fmt(t: LocalDateTime): String = t.format(DT)
fun fmtMs(ms: Long): String = fmt(LocalDateTime.ofInstant(Instant.ofEpochMilli(ms), ZONE))
fun nowMs() = System.currentTimeMillis()
fun nowText() = fmtMs(nowMs())

private val random = SecureRandom()
fun hex(bytes: Int = 16): String = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
fun sha256(s: String): String = MessageDigest.getInstance("SHA-256").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }

@Serializable
class Session(val account: String, val expiresAt: Long, val secret: String = "")

@Serializable
class Account(
    val account: String,
    var phone: String,
    var nickName: String,
    var email: String = "",
    var pwdHash: String? = null,
    var wechatBound: Boolean = false,
    var memberLevel: String = "FREE",
    var memberStartAt: Long? = null,
    var memberExpireAt: Long? = null,
    var points: Long = 0,
    var renewalCancelled: Boolean = false,
    val syncKey: String = hex(),
    var favoriteRevision: Long = 0,
    var favoritesUpdAt: Long = nowMs(),
    val favorites: MutableList<JsonObject> = mutableListOf(),
    var groups: MutableList<JsonObject> = mutableListOf(),
    var config: String? = null,
    var configRevision: Long = 0,
    val drawings: MutableMap<String, MutableMap<String, JsonObject>> = mutableMapOf(),
    val drawingRevisions: MutableMap<String, Long> = mutableMapOf(),
    val presets: MutableMap<String, JsonObject> = mutableMapOf(),
    val monitors: MutableMap<String, JsonObject> = mutableMapOf(),
    val monitorLogs: MutableMap<String, MutableList<JsonObject>> = mutableMapOf(),
    val backtests: MutableMap<String, JsonObject> = mutableMapOf(),
    val feedback: MutableList<JsonObject> = mutableListOf(),
    var feedbackRevision: Long = 0,
    var replyRevision: Long = 0,
    val messagesRead: MutableSet<String> = mutableSetOf(),
    val messagesShown: MutableSet<String> = mutableSetOf(),
    var messageRevision: Long = 0,
    val rules: MutableMap<String, JsonObject> = mutableMapOf(),
    val ruleBatches: MutableMap<String, JsonObject> = mutableMapOf(),
    val alerts: MutableList<JsonObject> = mutableListOf(),
    val orders: MutableMap<String, JsonObject> = mutableMapOf(),
    val changeLog: MutableList<JsonObject> = mutableListOf(),
    val pointsLog: MutableList<JsonObject> = mutableListOf(),
    val withdrawals: MutableList<JsonObject> = mutableListOf(),
) {
    /** Active member level: FREE once the membership has expired. */
    fun level(now: Long = nowMs()): String = if (memberLevel != "FREE" && (memberExpireAt ?: 0) > now) memberLevel else "FREE"
    fun status(now: Long = nowMs()): String = if (memberLevel != "FREE" && (memberExpireAt ?: 0) <= now) "EXPIRED" else "ACTIVE"
    fun favoriteLimit() = when (level()) { "SVIP" -> 300; "VIP" -> 100; else -> 15 }
    fun backtestLimit() = when (level()) { "SVIP" -> 100; "VIP" -> 60; else -> 0 }
    fun monitorLimit() = when (level()) { "SVIP" -> 300; "VIP" -> 100; else -> 0 }
    fun checkPassword(pwd: String) = pwdHash != null && pwdHash == sha256("$account:$pwd")
    fun setPassword(pwd: String) { pwdHash = sha256("$account:$pwd") }
}

@Serializable
class State(
    val accounts: MutableMap<String, Account> = mutableMapOf(),
    val access: MutableMap<String, Session> = mutableMapOf(),
    val refresh: MutableMap<String, Session> = mutableMapOf(),
    val mqtt: MutableMap<String, Session> = mutableMapOf(),
    val messages: MutableList<JsonObject> = mutableListOf(),
    var nextAccount: Long = 10001,
)

class Store(private val dir: File) {
    val mutex = Mutex()
    private val file = File(dir, "state.json")
    val state: State = if (file.isFile) json.decodeFromString(State.serializer(), file.readText()) else State()

    /** One-time captcha codes and WeChat scenes live only in memory. */
    val captchas = mutableMapOf<String, Pair<String, Long>>()
    val scenes = mutableMapOf<String, Scene>()

    class Scene(val id: String, val kind: String, val expiresAt: Long, val bindAccount: String? = null) {
        var confirmedAccount: String? = null
        var consumed = false
    }

    init {
        if (state.accounts.isEmpty()) {
            newAccount("13800000000", "演示用户").setPassword("123456")
            addMessage("欢迎使用", "这是替身后端发出的第一条消息。", "欢迎使用。消息、反馈、自选和画线都保存在替身后端的数据目录里。")
            save()
        }
    }

    fun newAccount(phone: String, nickName: String?): Account {
        val id = (state.nextAccount++).toString()
        return Account(id, phone, nickName?.takeIf { it.isNotBlank() } ?: "用户$id").also { state.accounts[id] = it }
    }

    fun addMessage(title: String, summary: String, text: String, kind: String = "NOTICE", image: Boolean = false): JsonObject {
        val picture = if (image) listOf(obj("type" to "image", "attrs" to obj("assetId" to hex(), "alt" to title))) else emptyList()
        val item = obj("id" to hex(), "kind" to kind, "title" to title, "summary" to summary, "publishedAt" to nowText(),
            "expiresAt" to null, "read" to false, "shown" to false, "test" to false, "state" to "PUBLISHED",
            "body" to obj("type" to "doc", "content" to listOf(obj("type" to "paragraph", "content" to listOf(obj("type" to "text", "text" to text)))) + picture))
        state.messages.add(0, item)
        return item
    }

    fun userOf(accessToken: String): Account? {
        val s = state.access[accessToken] ?: return null
        return if (s.expiresAt > nowMs()) state.accounts[s.account] else null
    }

    fun findLogin(name: String): Account? = state.accounts[name] ?: state.accounts.values.firstOrNull { it.phone == name }

    /** Issues a token pair: access 2 h, refresh 30 days (epoch milliseconds in `*At`, seconds in `*In`). */
    fun issueToken(account: String): JsonObject {
        val now = nowMs()
        val access = hex(24)
        val refresh = hex(24)
        state.access[access] = Session(account, now + 7_200_000)
        state.refresh[refresh] = Session(account, now + 30L * 86_400_000)
        state.access.entries.removeIf { it.value.expiresAt < now }
        state.refresh.entries.removeIf { it.value.expiresAt < now }
        save()
        val token = obj("account" to account, "accessTokenId" to sha256(access).take(16), "accessToken" to access, "refreshToken" to refresh,
            "expiresIn" to 7200, "expiresAt" to now + 7_200_000, "refreshExpiresIn" to 30 * 86400, "refreshExpiresAt" to now + 30L * 86_400_000,
            "tokenType" to "Bearer")
        return token.with("token" to token)
    }

    fun save() {
        dir.mkdirs()
        val tmp = File(dir, "state.json.tmp")
        tmp.writeText(json.encodeToString(State.serializer(), state))
        tmp.renameTo(file)
    }
}
