// Stands in for the backend's notices (api-surface.md §2.10), feedback (§2.11) and trade-point alert rules and alerts
// (§2.12). Alerts are computed here from Market's bars with a plain fractal rule (a closed bar whose low is below both
// neighbours' is a buy point, whose high is above both a sell point) for each enabled rule of an active member, then
// kept and published on app/alarm/bs/user/{account}. It is a stand-in for the real signal engine, not a copy of it.
package stubs

import chan.client.api.ApiPaths
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.get
import kotlinx.serialization.json.JsonObject
import java.util.Base64

private fun Ctx.messageItem(m: JsonObject) = JsonObject(m - "body").with("read" to (m.str("id") in me.messagesRead), "shown" to (m.str("id") in me.messagesShown))
private fun Ctx.message(id: String) = store.state.messages.firstOrNull { it.str("id") == id } ?: throw Fail(404, "消息不存在")
private fun Ctx.unreadMessages() = store.state.messages.count { it.str("id") !in me.messagesRead }

private fun Ctx.feedbackSummary() = obj("unreadFeedbackCount" to me.feedback.count { (it.long("latestReplySeq") ?: 0) > (it.long("readReplySeq") ?: 0) },
    "revision" to me.feedbackRevision, "replyRevision" to me.replyRevision)

private fun Ctx.page(items: List<JsonObject>): JsonObject {
    val page = (body.long("page") ?: 1).toInt().coerceAtLeast(1)
    val size = (body.long("size") ?: 20).toInt().coerceIn(1, 100)
    return obj("items" to items.drop((page - 1) * size).take(size), "total" to items.size, "page" to page, "size" to size)
}

fun StubServer.messageRoutes(r: Route) = with(r) {
    api("/user/messages/sync") {
        val active = store.state.messages.map { it.str("id")!! }
        obj("revision" to me.messageRevision, "pending" to store.state.messages.filter { it.str("id") !in me.messagesShown && it.str("id") !in me.messagesRead }.map { messageItem(it) },
            "serverNow" to nowMs(), "nextCheckAt" to nowMs() + 300_000, "unreadCount" to unreadMessages(), "marketingPopup" to false, "activeIds" to active)
    }
    api("/user/messages") { page(store.state.messages.filter { m -> body.str("kind").let { it == null || it == m.str("kind") } }.map { messageItem(it) }) }
    api("/user/messages/{id}") { message(param("id")).let { obj("item" to messageItem(it), "body" to it["body"]) } }
    api("/user/messages/prompts/claim") {
        body.strs("ids").filter { it !in me.messagesShown }.mapNotNull { id -> store.state.messages.firstOrNull { it.str("id") == id } }
            .map { obj("id" to it.str("id"), "token" to hex(), "item" to messageItem(it)) }
    }
    api("/user/messages/prompts/shown") {
        val ids = body.arr("claims").mapNotNull { (it as? JsonObject)?.str("id") }.filter { id -> store.state.messages.any { it.str("id") == id } }
        me.messagesShown += ids; ids
    }
    api("/user/messages/{id}/read") {
        val id = message(param("id")).str("id")!!
        if (me.messagesRead.add(id)) { me.messageRevision++; server.broker.notify(me, "MESSAGES", me.messageRevision) }
        mapOf("revision" to me.messageRevision, "unreadCount" to unreadMessages().toLong())
    }
    // Inline images: a message posted with image=true carries one; any asset of a known message is a placeholder PNG.
    get("/user/messages/{id}/assets/{asset}") {
        val known = store.state.messages.any { it.str("id") == call.parameters["id"] }
        if (!known || store.userOf(call.request.headers["Authorization"]?.removePrefix("Bearer ")?.trim() ?: "") == null) call.respondBytes(ByteArray(0), status = HttpStatusCode.NotFound)
        else call.respondBytes(Base64.getDecoder().decode(png(placeholderOf = call.parameters["asset"])), ContentType.Image.PNG)
    }

    api(ApiPaths.FEEDBACK_SUMMARY) { feedbackSummary() }
    api(ApiPaths.FEEDBACK_PAGE) { page(me.feedback.reversed().map { JsonObject(it - "replies") }) }
    api(ApiPaths.FEEDBACK_DETAIL) {
        val f = me.feedback.firstOrNull { it.str("id") == param("id") } ?: throw Fail(404, "反馈不存在")
        obj("item" to JsonObject(f - "replies"), "replies" to f.arr("replies"))
    }
    api(ApiPaths.FEEDBACK_READ) {
        val i = me.feedback.indexOfFirst { it.str("id") == param("id") }.takeIf { it >= 0 } ?: throw Fail(404, "反馈不存在")
        val f = me.feedback[i]
        val through = minOf(body.long("throughReplySeq") ?: 0, f.long("latestReplySeq") ?: 0)
        if (through > (f.long("readReplySeq") ?: 0)) {
            me.feedback[i] = f.with("readReplySeq" to through)
            me.feedbackRevision++
            server.broker.notify(me, "FEEDBACK", me.feedbackRevision)
        }
        feedbackSummary()
    }
    api(ApiPaths.FEEDBACK_COMMIT) {
        val content = need("content").trim()
        if (content.length > 1000) throw Fail(400, "反馈内容不能超过 1000 字")
        me.feedback += obj("id" to hex(), "content" to content, "createTime" to nowText(), "status" to "OPEN", "latestReplySeq" to 0, "readReplySeq" to 0,
            "replies" to emptyList<Any>())
        me.feedbackRevision++
        server.broker.notify(me, "FEEDBACK", me.feedbackRevision)
        null
    }
}

/** Who may set a rule on a security: SVIP the whole market, VIP its favorites, FREE nothing (§6). */
private fun Ctx.checkRuleScope(scope: String?, type: String?, code: String?) {
    when (me.level()) {
        "SVIP" -> return
        "VIP" -> if (scope == "MARKET") throw Fail(400, "升级 SVIP 后可创建全市场提醒")
            else if (me.favorites.none { it.objOf("security")?.let { s -> s.str("code") == code && s.str("type") == type } == true })
                throw Fail(400, "VIP 仅可为自选证券创建提醒")
        else -> throw Fail(400, "升级 VIP 后可为自选证券创建提醒")
    }
}

private fun Ctx.saveRule(req: JsonObject): JsonObject {
    checkRuleScope(req.str("securityScope"), req.str("securityType"), req.str("securityCode"))
    if (req.strs("signalTypes").isEmpty()) throw Fail(400, "请选择信号类型")
    val old = req.str("id")?.let { me.rules[it] ?: throw Fail(400, "提醒规则不存在") }
    val rule = JsonObject(req + mapOf("id" to j(old?.str("id") ?: hex()), "createTime" to j(old?.str("createTime") ?: nowText()), "updateTime" to j(nowText())))
    me.rules[rule.str("id")!!] = rule
    return rule
}

private fun Ctx.alertMatches(a: JsonObject) = (body.str("securityCode")?.let { a.str("securityCode")!!.startsWith(it) } ?: true) &&
    listOf("klineFreq", "signalType", "signalSource", "lifecycleStatus").all { k -> body.str(k) == null || body.str(k) == a.str(k) }

fun StubServer.alertRoutes(r: Route) = with(r) {
    api(ApiPaths.ALERT_LIST) { me.alerts.filter { alertMatches(it) }.reversed().map { JsonObject(it - "key") } }
    api(ApiPaths.ALERT_UNREAD_COUNT) { me.alerts.count { it.bool("read") != true }.toLong() }
    api(ApiPaths.ALERT_READ) { me.alerts.replaceAll { if (it.str("id") == body.str("alertId")) it.with("read" to true) else it }; null }
    api(ApiPaths.ALERT_READ_ALL) { me.alerts.replaceAll { it.with("read" to true) }; null }
    api(ApiPaths.ALERT_DELETE) { me.alerts.removeIf { it.str("id") == body.str("alertId") }; null }
    api(ApiPaths.ALERT_DELETE_FILTERED) { val n = me.alerts.size; me.alerts.removeIf { alertMatches(it) }; (n - me.alerts.size).toLong() }
    api(ApiPaths.RULE_LIST) { me.rules.values.toList() }
    api(ApiPaths.RULE_SAVE) { saveRule(body) }
    api(ApiPaths.RULE_DELETE) { me.rules.remove(need("ruleId")); null }
    for (path in listOf(ApiPaths.RULE_BATCH_PREVIEW, ApiPaths.RULE_BATCH_SAVE)) api(path) {
        val saving = path == ApiPaths.RULE_BATCH_SAVE
        body.str("requestId")?.let { id -> me.ruleBatches[id]?.let { if (saving) return@api it } }
        val config = body.objOf("configuration") ?: throw Fail(400, "缺少参数 configuration")
        val items = body.arr("securities").map { it as JsonObject }.map { s ->
            val req = config.with("id" to null, "securityScope" to "SECURITY", "securityType" to s.str("securityType"),
                "securityCode" to s.str("securityCode"), "securityName" to s.str("securityName"))
            val duplicate = me.rules.values.firstOrNull { r -> listOf("securityType", "securityCode", "klineFreq", "adjustmentType").all { r[it] == req[it] } }
            checkRuleScope("SECURITY", s.str("securityType"), s.str("securityCode"))
            s.with("duplicate" to (duplicate != null), "rule" to (duplicate ?: if (saving) saveRule(req) else null))
        }
        val result = obj("createCount" to items.count { it.bool("duplicate") == false }, "skipCount" to items.count { it.bool("duplicate") == true }, "items" to items)
        if (saving) body.str("requestId")?.let { me.ruleBatches[it] = result }
        result
    }
}

/** Looks for a new fractal on each enabled rule's last closed bars and publishes what is new; called by Broker.tick. */
fun StubServer.scanAlerts() {
    var changed = false
    for (a in store.state.accounts.values) {
        if (a.level() == "FREE") continue
        for (rule in a.rules.values.filter { it.bool("enabled") != false }) {
            val secs = if (rule.str("securityScope") == "MARKET") market.securities.filter { it.type == "STK" }
                else listOfNotNull(runCatching { market.find(rule.str("securityCode") ?: "", rule.str("securityType")) }.getOrNull())
            val freq = rule.str("klineFreq") ?: "1min"
            val adj = rule.str("adjustmentType") ?: "QFQ"
            for (s in secs) {
                val bars = market.series(s, market.freqName(freq), adj).first.final.takeLast(3)
                if (bars.size < 3) continue
                val (x, y, z) = bars
                val side = when {
                    y.low < x.low && y.low < z.low -> "B"
                    y.high > x.high && y.high > z.high -> "S"
                    else -> continue
                }
                val type = rule.strs("signalTypes").firstOrNull { it.endsWith(side) } ?: continue
                val key = "${rule.str("id")}|${s.code}|${y.key()}"
                if (a.alerts.any { it.str("key") == key }) continue
                fun time(b: Bar) = "${b.date} ${b.time?.toString()?.take(5) ?: "15:00"}:00"
                val alert = obj("id" to hex(), "ruleId" to rule.str("id"), "ruleName" to "${s.name} $freq", "securityType" to s.type, "securityCode" to s.code,
                    "securityName" to s.name, "klineFreq" to freq, "signalType" to type, "signalSource" to "PEN", "lifecycleStatus" to "CONFIRMED",
                    "lifecycleVersion" to 1, "structuralTime" to time(y), "structuralPrice" to Market.r3(if (side == "B") y.low else y.high),
                    "adjustmentType" to adj, "signalTime" to time(z), "signalPrice" to Market.r3(z.close), "memberScope" to a.level(), "read" to false,
                    "createTime" to nowText(), "key" to key)
                a.alerts += alert
                if (a.alerts.size > 500) a.alerts.removeAt(0)
                broker.publish("app/alarm/bs/user/${a.account}", JsonObject(alert - "key"))
                changed = true
            }
        }
    }
    if (changed) store.save()
}
