// Stands in for the backend's market-data endpoints (api-surface.md §2.4, §4) and for the endpoints that keep what
// a user saves: favorites and groups (§2.5), drawings (§2.6), chart presets (§2.7), monitor plans and logs (§2.8) and
// backtest records (§2.9), with their revisions and the membership limits of §6.
package stubs

import chan.client.api.ApiPaths
import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonObject

fun StubServer.marketRoutes(r: Route) = with(r) {
    api("/security/list", auth = false, save = false) { market.securitiesList() }
    api("/security/trading/calendar", auth = false, save = false) { market.calendar((body.long("year") ?: market.now().year.toLong()).toInt()) }
    api("/v2/market/kline/snapshot", auth = false, save = false) { market.klineSnapshot(body) }
    api("/v2/market/timeshare/snapshot", auth = false, save = false) { market.timeShareSnapshot(body) }
}

private fun favKey(type: String?, code: String?) = "$type.$code"
private fun JsonObject.secKey() = objOf("security")!!.let { favKey(it.str("type"), it.str("code")) }
private fun Ctx.requestKey() = (body.objOf("security") ?: body).let { favKey(it.str("type") ?: it.str("securityType"), it.str("code")) }

private fun Ctx.favoriteChanged(): Long {
    me.favoriteRevision++
    me.favoritesUpdAt = nowMs()
    server.broker.notify(me, "FAVORITES", me.favoriteRevision)
    return me.favoriteRevision
}

private fun Ctx.checkRevision(k: String, current: Long) {
    val expected = body.long(k) ?: return
    if (expected != current) throw Fail(409, "数据已在其他设备更新，请刷新后重试")
}

/** A plan or preset revision rule: 0 creates, otherwise the stored revision must match and goes up by one. */
private fun Ctx.upsert(map: MutableMap<String, JsonObject>, fields: JsonObject, limit: Int? = null): JsonObject {
    val id = body.str("id")?.takeIf { it.isNotBlank() }
    val revision = body.long("revision") ?: 0
    val old = id?.let { map[it] }
    if (old == null) {
        if (revision != 0L) throw Fail(409, "数据已被删除或修改，请刷新后重试")
        if (limit != null && map.size >= limit) throw Fail(400, if (limit == 0) "需要开通会员" else "数量已达上限（$limit）")
    } else if (old.long("revision") != revision) throw Fail(409, "数据已在其他设备修改，请刷新后重试")
    val stored = JsonObject((old ?: obj("id" to (id ?: hex()), "createdAt" to nowText())) + fields).with("revision" to revision + 1)
    map[stored.str("id")!!] = stored
    return stored
}

fun StubServer.dataRoutes(r: Route) = with(r) {
    // A favorite row as the client reads it: its security with the latest price and change.
    fun withLatest(f: JsonObject): JsonObject {
        val s = f.objOf("security")!!
        val latest = runCatching { market.latest(market.find(s.str("code")!!, s.str("type"))) }.getOrNull()
        return if (latest == null) f else f.with("security" to s.with("latestPrice" to latest.dbl("latestPrice"), "change" to latest.dbl("change"), "pctChg" to latest.dbl("pctChg")))
    }
    for (path in listOf("/favorite/list", "/favorite/v2/list")) api(path) {
        val items = me.favorites.map(::withLatest)
        obj("account" to me.account, "updAt" to fmtMs(me.favoritesUpdAt), "revision" to me.favoriteRevision, "items" to items, "groups" to me.groups)
    }
    api(ApiPaths.FAVORITE_ADD) {
        checkExpectedAccount()
        val security = body.objOf("security") ?: throw Fail(400, "缺少参数 security")
        val key = favKey(security.str("type"), security.str("code"))
        if (me.favorites.any { it.secKey() == key }) throw Fail(400, "已在自选中")
        if (me.favorites.size >= me.favoriteLimit()) throw Fail(400, "自选数量已达上限（${me.favoriteLimit()}），升级会员可添加更多")
        val item = obj("added" to true, "security" to security, "pinned" to false)
        me.favorites += item
        val groupIds = body.strs("groupIds")
        me.groups = me.groups.map { g -> if (g.str("id") in groupIds) g.with("members" to (g.strs("members") + key).distinct()) else g }.toMutableList()
        obj("item" to withLatest(item), "revision" to favoriteChanged(), "groups" to me.groups)
    }
    api(ApiPaths.FAVORITE_REMOVE) {
        checkExpectedAccount()
        val key = requestKey()
        if (!me.favorites.removeIf { it.secKey() == key }) throw Fail(400, "不在自选中")
        me.groups = me.groups.map { g -> g.with("members" to g.strs("members") - key) }.toMutableList()
        me.rules.values.removeIf { it.bool("syncDeleteWithFavorite") == true && favKey(it.str("securityType"), it.str("securityCode")) == key }
        obj("item" to null, "revision" to favoriteChanged(), "groups" to me.groups)
    }
    api(ApiPaths.FAVORITE_PIN) {
        checkExpectedAccount()
        checkRevision("knownRevision", me.favoriteRevision)
        val key = requestKey()
        val i = me.favorites.indexOfFirst { it.secKey() == key }.takeIf { it >= 0 } ?: throw Fail(400, "不在自选中")
        val pinned = body.bool("pinned") ?: true
        val item = me.favorites.removeAt(i).with("pinned" to pinned)
        if (pinned) me.favorites.add(0, item) else me.favorites.add(me.favorites.count { it.bool("pinned") == true }, item)
        obj("revision" to favoriteChanged(), "pinned" to pinned)
    }
    api(ApiPaths.FAVORITE_SORT) {
        checkExpectedAccount()
        checkRevision("expectedRevision", me.favoriteRevision)
        val order = body.arr("items").map { (it as JsonObject).let { o -> favKey(o.str("type") ?: o.objOf("security")?.str("type"), o.str("code") ?: o.objOf("security")?.str("code")) } }
        val sorted = me.favorites.sortedBy { order.indexOf(it.secKey()).let { i -> if (i < 0) Int.MAX_VALUE else i } }
        me.favorites.clear(); me.favorites += sorted
        obj("item" to null, "revision" to favoriteChanged(), "groups" to me.groups)
    }
    api(ApiPaths.FAVORITE_GROUPS) {
        checkExpectedAccount()
        checkRevision("expectedRevision", me.favoriteRevision)
        me.groups = body.arr("groups").map { it as JsonObject }.toMutableList()
        obj("item" to null, "revision" to favoriteChanged(), "groups" to me.groups)
    }

    fun Ctx.scope(): String {
        body.str("account")?.let { if (it != me.account) throw Fail(409, "账号不一致") }
        return body.str("scope") ?: body.objOf("mutation")?.str("scope") ?: throw Fail(400, "缺少参数 scope")
    }
    api("/drawing/version") { obj("revision" to (me.drawingRevisions[scope()] ?: 0)) }
    api("/drawing/list") {
        val scope = scope()
        obj("items" to me.drawings[scope]?.values?.toList().orEmpty(), "revision" to (me.drawingRevisions[scope] ?: 0))
    }
    api("/drawing/mutate") {
        val scope = scope()
        val m = body.objOf("mutation") ?: body
        val id = m.str("id") ?: throw Fail(400, "缺少参数 id")
        val records = me.drawings.getOrPut(scope) { mutableMapOf() }
        val current = records[id]
        if (current != null && current.str("operationId") == m.str("operationId")) {
            return@api obj("status" to "APPLIED", "record" to current, "scopeRevision" to me.drawingRevisions[scope])
        }
        if ((m.long("baseRevision") ?: 0) != (current?.long("revision") ?: 0)) {
            return@api obj("status" to "CONFLICT", "record" to current, "scopeRevision" to (me.drawingRevisions[scope] ?: 0))
        }
        val deleted = m.bool("deleted") == true
        val record = obj("id" to id, "revision" to (m.long("baseRevision") ?: 0) + 1, "deleted" to deleted,
            "payload" to if (deleted) (current?.str("payload") ?: "") else m.str("payload") ?: "", "operationId" to m.str("operationId"))
        records[id] = record
        val rev = (me.drawingRevisions[scope] ?: 0) + 1
        me.drawingRevisions[scope] = rev
        server.broker.notify(me, "DRAWINGS", rev, scope)
        obj("status" to "APPLIED", "record" to record, "scopeRevision" to rev)
    }

    api("/chart/config-preset/list") { me.presets.values.toList() }
    api("/chart/config-preset/save") { upsert(me.presets, obj("name" to need("name"), "configJson" to need("configJson"))).let { JsonObject(it - "createdAt") } }
    api("/chart/config-preset/delete") {
        val p = me.presets[need("id")] ?: throw Fail(400, "预设不存在")
        if (body.long("revision") != null && p.long("revision") != body.long("revision")) throw Fail(409, "预设已在其他设备修改，请刷新后重试")
        me.presets.remove(p.str("id")); null
    }

    fun Ctx.memberOnly() { if (me.level() == "FREE") throw Fail(400, "监控需要开通会员") }
    api("/monitor/list") { me.monitors.values.toList() }
    api("/monitor/detail") { me.monitors[need("id")] ?: throw Fail(404, "监控不存在") }
    api("/monitor/save") { memberOnly(); upsert(me.monitors, obj("configJson" to need("configJson")), me.monitorLimit()) }
    api("/monitor/delete") { me.monitors.remove(need("id")); me.monitorLogs.remove(body.str("id")); null }
    fun Ctx.matches(log: JsonObject): Boolean {
        val f = body.objOf("filter") ?: return true
        return log.str("securityCode")!!.contains(f.str("securityCode")?.trim() ?: "", true) &&
            listOf("period", "signalType", "source", "status").all { k -> f.str(k) == null || f.str(k) == log.str(k) }
    }
    api("/monitor/logs") {
        val logs = me.monitorLogs[need("id")].orEmpty().sortedWith(compareByDescending<JsonObject> { it.str("firstSeenAt") }.thenByDescending { it.str("id") })
        val beforeTime = body.str("beforeTime"); val beforeId = body.str("beforeId") ?: ""
        val after = logs.filter { matches(it) }.filter { beforeTime == null || it.str("firstSeenAt")!! < beforeTime ||
            (it.str("firstSeenAt") == beforeTime && it.str("id")!! < beforeId) }
        val page = after.take(50)
        obj("items" to page, "nextTime" to if (after.size > 50) page.last().str("firstSeenAt") else null,
            "nextId" to if (after.size > 50) page.last().str("id") else null, "unreadCount" to logs.count { it.bool("read") != true })
    }
    api("/monitor/logs/sync") {
        memberOnly()
        val logs = me.monitorLogs.getOrPut(me.monitors[need("id")]?.str("id") ?: throw Fail(404, "监控不存在")) { mutableListOf() }
        body.arr("logs").map { it as JsonObject }.map { log ->
            val i = logs.indexOfFirst { it.str("signalKey") == log.str("signalKey") }
            val stored = if (i < 0) log.with("id" to hex(), "revision" to 1, "read" to false).also { logs += it }
            else logs[i].let { old -> if (listOf("status", "confirmedAt", "confirmedPrice").all { log[it] == old[it] }) old
                else JsonObject(old + log.filterKeys { it !in listOf("id", "read", "revision", "firstSeenAt") }).with("revision" to (old.long("revision") ?: 0) + 1).also { logs[i] = it } }
            obj("localId" to log.str("id"), "log" to stored)
        }
    }
    fun Ctx.markLogs(which: (JsonObject) -> Boolean) = me.monitorLogs.values.forEach { l -> l.replaceAll { if (which(it)) it.with("read" to true) else it } }
    api("/monitor/log/read") { val id = need("id"); markLogs { it.str("id") == id }; null }
    api("/monitor/log/readAll") { me.monitorLogs[need("id")]?.replaceAll { it.with("read" to true) }; null }
    api("/monitor/log/delete") { me.monitorLogs[need("id")]?.removeIf { it.str("id") == body.str("logId") }; null }
    api("/monitor/logs/deleteMatching") { me.monitorLogs[need("id")]?.removeIf { matches(it) }; null }

    api("/backtest/record/save") {
        val id = need("recordId")
        if (id !in me.backtests && me.backtests.size >= me.backtestLimit())
            throw Fail(400, "回测记录已达上限（${me.backtestLimit()}），升级会员可保存更多")
        me.backtests[id] = body.with("status" to "SUCCESS", "errorMessage" to null); null
    }
    api("/backtest/record/summary/list") {
        obj("items" to me.backtests.values.sortedByDescending { it.str("createdAt") }.map { JsonObject(it - "recordJson") })
    }
    api("/backtest/record/detail") { obj("recordId" to body.str("recordId"), "recordJson" to me.backtests[need("recordId")]?.str("recordJson")) }
    api("/backtest/record/delete") { me.backtests.remove(need("recordId")); null }
}
