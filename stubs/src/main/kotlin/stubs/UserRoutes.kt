// Stands in for the backend's sign-in, account, WeChat, membership/payment and app endpoints (api-surface.md §2.1-2.3,
// 2.13, §5). Sign-in is real for the accounts the stand-in holds; WeChat is a placeholder QR completed through the
// stand-in's own confirm route; payment always stays unpaid and never changes a member level. The /stub/* routes are
// the stand-in's own (confirm a scan, read a captcha, set a member level, post a message or a feedback reply).
package stubs

import chan.client.api.ApiPaths
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.response.respondBytes
import io.ktor.server.response.respondText
import io.ktor.server.routing.get
import io.ktor.server.routing.Route
import kotlinx.serialization.json.JsonObject
import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.time.LocalDateTime
import java.util.Base64
import javax.imageio.ImageIO
import kotlin.random.Random

/** A PNG, base64 without a `data:` prefix: [digits] drawn as seven-segment figures (no fonts needed), or a QR-like placeholder. */
fun png(digits: String? = null, placeholderOf: String? = null): String {
    val img = BufferedImage(if (digits != null) 30 * digits.length + 20 else 210, if (digits != null) 60 else 210, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color.WHITE; g.fillRect(0, 0, img.width, img.height); g.color = Color.BLACK
    if (digits != null) {
        val segs = listOf("1110111", "0010010", "1011101", "1011011", "0111010", "1101011", "1101111", "1010010", "1111111", "1111011")
        val rects = listOf(intArrayOf(4, 0, 16, 4), intArrayOf(0, 2, 4, 18), intArrayOf(20, 2, 4, 18), intArrayOf(4, 18, 16, 4),
            intArrayOf(0, 20, 4, 18), intArrayOf(20, 20, 4, 18), intArrayOf(4, 36, 16, 4))
        digits.forEachIndexed { i, ch -> segs[ch - '0'].forEachIndexed { k, on -> if (on == '1') rects[k].let { g.fillRect(12 + i * 30 + it[0], 10 + it[1], it[2], it[3]) } } }
        val rnd = Random(digits.hashCode())
        repeat(6) { g.drawLine(rnd.nextInt(img.width), rnd.nextInt(img.height), rnd.nextInt(img.width), rnd.nextInt(img.height)) }
    } else {
        val bits = sha256(placeholderOf ?: "").let { h -> (0 until 441).map { (h[it % 64].digitToInt(16) shr (it / 64 % 4)) and 1 } }
        for (y in 0 until 21) for (x in 0 until 21) {
            val finder = listOf(0 to 0, 14 to 0, 0 to 14).any { (fx, fy) -> x in fx..fx + 6 && y in fy..fy + 6 && (x - fx in listOf(0, 6) || y - fy in listOf(0, 6) || (x - fx in 2..4 && y - fy in 2..4)) }
            val inFinder = listOf(0 to 0, 14 to 0, 0 to 14).any { (fx, fy) -> x in fx..fx + 7 && y in fy..fy + 7 }
            if (finder || (!inFinder && bits[y * 21 + x] == 1)) g.fillRect(10 + x * 9, 10 + y * 9, 9, 9)
        }
    }
    g.dispose()
    return Base64.getEncoder().encodeToString(ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray())
}

fun Ctx.userInfo(a: Account) = obj("account" to a.account, "phone" to a.phone, "nickName" to a.nickName, "email" to a.email,
    "hasLoginPassword" to (a.pwdHash != null), "wechatBound" to a.wechatBound, "memberLevel" to a.memberLevel, "memberStatus" to a.status(),
    "favoriteLimit" to a.favoriteLimit(), "config" to a.config, "syncKey" to a.syncKey, "favoriteRevision" to a.favoriteRevision,
    "configRevision" to a.configRevision)

private fun Ctx.checkCaptcha() {
    val key = body.str("captchaKey") ?: ""
    val (code, expires) = store.captchas.remove(key) ?: throw Fail(400, "验证码已失效")
    if (expires < nowMs() || !code.equals(body.str("captcha")?.trim(), true)) throw Fail(400, "验证码错误")
}

private fun Ctx.scene(kind: String, bind: String? = null): JsonObject {
    val s = Store.Scene(hex(), kind, nowMs() + 120_000, bind).also { store.scenes[it.id] = it }
    val url = "${server.baseUrl}/stub/wx/confirm?sceneId=${s.id}"
    return obj("sceneId" to s.id, "qrCodeUrl" to url, "qrCodeBase64" to png(placeholderOf = url), "expireSeconds" to 120, "wxOaName" to "替身服务号")
}

private fun Ctx.sceneStatus(id: String?): JsonObject {
    val s = store.scenes[id ?: ""] ?: throw Fail(400, "二维码不存在")
    val account = s.confirmedAccount
    return when {
        account != null && !s.consumed && s.kind == "bind" -> obj("status" to "BIND_READY", "message" to "已扫码，请确认绑定")
        account != null && !s.consumed -> { s.consumed = true; obj("status" to "CONFIRMED", "message" to "登录成功", "token" to store.issueToken(account)) }
        s.consumed -> obj("status" to "EXPIRED", "message" to "二维码已使用")
        s.expiresAt < nowMs() -> obj("status" to "EXPIRED", "message" to "二维码已过期，请刷新")
        else -> obj("status" to "WAIT_WECHAT", "message" to "请使用微信扫码")
    }
}

/** Daily prices of the levels, used to convert remaining time between levels. */
private fun daily(level: String) = when (level) { "SVIP" -> 128.0 / 30; "VIP" -> 68.0 / 30; else -> 0.0 }

private val PLANS = listOf(
    obj("code" to "VIP_MONTH", "name" to "VIP 月卡", "planType" to "BUY", "targetLevel" to "VIP", "months" to 1, "days" to 0, "cashPrice" to 68.0, "pointsPrice" to 2267, "allowPointsDeduct" to true),
    obj("code" to "VIP_YEAR", "name" to "VIP 年卡", "planType" to "BUY", "targetLevel" to "VIP", "months" to 12, "days" to 0, "cashPrice" to 598.0, "pointsPrice" to 19934, "allowPointsDeduct" to true),
    obj("code" to "SVIP_MONTH", "name" to "SVIP 月卡", "planType" to "BUY", "targetLevel" to "SVIP", "months" to 1, "days" to 0, "cashPrice" to 128.0, "pointsPrice" to 4267, "allowPointsDeduct" to true),
    obj("code" to "SVIP_YEAR", "name" to "SVIP 年卡", "planType" to "BUY", "targetLevel" to "SVIP", "months" to 12, "days" to 0, "cashPrice" to 1098.0, "pointsPrice" to 36600, "allowPointsDeduct" to true),
    obj("code" to "SVIP_UPGRADE", "name" to "VIP 升级 SVIP", "planType" to "UPGRADE", "targetLevel" to "SVIP", "months" to 0, "days" to 0, "cashPrice" to 0.0, "pointsPrice" to 0, "allowPointsDeduct" to false,
        "remark" to "剩余 VIP 时长按日价折算为 SVIP"),
    obj("code" to "VIP_POINTS", "name" to "积分兑换 VIP 7 天", "planType" to "POINTS_EXCHANGE", "targetLevel" to "VIP", "months" to 0, "days" to 7, "cashPrice" to 0.0, "pointsPrice" to 500, "allowPointsDeduct" to true),
)

private fun plan(code: String?) = PLANS.firstOrNull { it.str("code") == code } ?: throw Fail(400, "套餐不存在")

/** Order state as time passes: pending until paymentExpireAt, then expired; cancelled stays cancelled. */
private fun orderStatus(o: JsonObject): JsonObject {
    val expired = (o.long("expireMs") ?: 0) < nowMs()
    val (order, payment, message) = when {
        o.bool("cancelled") == true -> Triple("CANCELLED", "CLOSED", "订单已取消")
        expired -> Triple("EXPIRED", "EXPIRED", "订单已过期")
        else -> Triple("CREATED", "PENDING", "测试环境：未支付")
    }
    return obj("orderNo" to o.str("orderNo"), "paymentNo" to o.str("paymentNo"), "orderStatus" to order, "paymentStatus" to payment,
        "paidAt" to null, "paymentExpireAt" to o.str("paymentExpireAt"), "message" to message)
}

fun StubServer.userRoutes(r: Route) = with(r) {
    api(ApiPaths.USER_CAPTCHA, auth = false) {
        val code = (1..4).map { Random.nextInt(10) }.joinToString("")
        val key = hex()
        store.captchas.entries.removeIf { it.value.second < nowMs() }
        store.captchas[key] = code to nowMs() + 300_000
        obj("key" to key, "base64Img" to png(digits = code), "expireSeconds" to 300)
    }
    for (path in listOf(ApiPaths.USER_LOGIN_PHONE, ApiPaths.USER_LOGIN_PWD)) api(path, auth = false) {
        checkCaptcha()
        val a = store.findLogin(body.str("phone") ?: body.str("account") ?: "")
        if (a == null || !a.checkPassword(body.str("password") ?: "")) throw Fail(400, "账号或密码错误")
        store.issueToken(a.account)
    }
    for (path in listOf(ApiPaths.USER_REGISTER, ApiPaths.USER_REGISTER_PHONE)) api(path, auth = false) {
        checkCaptcha()
        val pwd = body.str("password") ?: ""
        if (pwd.length < 6) throw Fail(400, "密码至少 6 位")
        val phone = body.str("phone") ?: ""
        if (phone.isNotBlank() && store.findLogin(phone) != null) throw Fail(400, "手机号已注册")
        val a = store.newAccount(phone, body.str("nickName"))
        a.setPassword(pwd)
        store.issueToken(a.account)
    }
    api("/user/refresh/token", auth = false) {
        val old = body.str("refreshToken") ?: ""
        val s = store.state.refresh.remove(old)
        if (s == null || s.expiresAt < nowMs() || store.state.accounts[s.account] == null) throw Fail(401, "登录已过期，请重新登录")
        store.issueToken(s.account)
    }
    api(ApiPaths.USER_INFO) { userInfo(me) }
    api(ApiPaths.USER_SYNC_STATE) {
        val withNotes = body.str("includeNotifications") == "true"
        obj("syncKey" to me.syncKey, "favoriteRevision" to me.favoriteRevision, "configRevision" to me.configRevision,
            "feedbackRevision" to me.feedbackRevision, "notifications" to if (!withNotes) null else obj("feedbackRevision" to me.feedbackRevision,
                "messageRevision" to me.messageRevision, "serverNow" to nowMs(), "nextCheckAt" to nowMs() + 300_000))
    }
    api(ApiPaths.USER_CONFIG_SNAPSHOT) { obj("config" to me.config, "revision" to me.configRevision) }
    api(ApiPaths.USER_CONFIG_SAVE) {
        checkExpectedAccount()
        val incoming = runCatching { json.parseToJsonElement(need("config")) as JsonObject }.getOrNull() ?: throw Fail(400, "配置格式错误")
        val sections = body.strs("sections").ifEmpty { listOf("PRIMARY_CHART", "SECONDARY_CHART", "APPEARANCE", "ALERT_PREFERENCES") }
        val keys = sections.flatMap {
            when (it) { "PRIMARY_CHART" -> listOf("primaryChartConfig"); "SECONDARY_CHART" -> listOf("secondaryChartConfig")
                "APPEARANCE" -> listOf("marketColorMode", "upCandleStyle"); "ALERT_PREFERENCES" -> listOf("alertPreferences"); else -> emptyList() }
        }
        val base = me.config?.let { json.parseToJsonElement(it) as? JsonObject } ?: JsonObject(emptyMap())
        me.config = json.encodeToString(JsonObject.serializer(), JsonObject(base + incoming.filterKeys { it in keys }))
        me.configRevision++
        server.broker.notify(me, "CHART_CONFIG", me.configRevision)
        obj("config" to me.config, "revision" to me.configRevision)
    }
    api(ApiPaths.USER_UPDATE_PHONE) {
        val phone = need("phone")
        if (store.findLogin(phone)?.let { it !== me } == true) throw Fail(400, "手机号已被使用")
        me.phone = phone; null
    }
    api(ApiPaths.USER_UPDATE_NICKNAME) { me.nickName = need("nickName"); null }
    api(ApiPaths.USER_UPDATE_EMAIL) { me.email = need("email"); null }
    api(ApiPaths.USER_PASSWORD_SET) {
        if (me.pwdHash != null) throw Fail(400, "已设置登录密码，请使用修改密码")
        me.setPassword(need("newPwd").also { if (it.length < 6) throw Fail(400, "密码至少 6 位") }); null
    }
    api(ApiPaths.USER_PASSWORD_CHANGE) {
        if (!me.checkPassword(body.str("currentPwd") ?: "")) throw Fail(400, "当前密码错误")
        me.setPassword(need("newPwd").also { if (it.length < 6) throw Fail(400, "密码至少 6 位") }); null
    }
    api("/user/mqtt/credential") {
        val username = "${me.account}-${hex(4)}"
        val password = hex(16)
        val ttl = 8 * 3600L
        store.state.mqtt.entries.removeIf { it.value.expiresAt < nowMs() }
        store.state.mqtt[username] = Session(me.account, nowMs() + ttl * 1000, password)
        obj("username" to username, "password" to password, "expiresAt" to nowMs() + ttl * 1000, "ttlSeconds" to ttl)
    }

    api(ApiPaths.WX_LOGIN_CREATE, auth = false) { scene("login") }
    api(ApiPaths.WX_LOGIN_STATUS, auth = false) { sceneStatus(body.str("sceneId")) }
    api(ApiPaths.WX_WEBSITE_CHALLENGE, auth = false) {
        val s = Store.Scene(hex(), "website", nowMs() + 300_000).also { store.scenes[it.id] = it }
        obj("claimId" to s.id, "appId" to "stub-app", "redirectUri" to "${server.baseUrl}/stub/wx/confirm", "state" to hex(8),
            "authorizationUrl" to "${server.baseUrl}/stub/wx/confirm?sceneId=${s.id}", "expireSeconds" to 300)
    }
    api(ApiPaths.WX_WEBSITE_STATUS, auth = false) { sceneStatus(body.str("claimId")) }
    api(ApiPaths.WX_BIND_CREATE) {
        if (me.wechatBound) throw Fail(400, "已绑定微信")
        scene("bind", me.account)
    }
    api(ApiPaths.WX_MINI_STATUS) { sceneStatus(body.str("challengeId")) }
    api(ApiPaths.WX_MINI_CONFIRM_BINDING) {
        val s = store.scenes[body.str("challengeId") ?: ""] ?: throw Fail(400, "二维码不存在")
        if (s.kind != "bind" || s.bindAccount != me.account || s.confirmedAccount == null || s.consumed) return@api sceneStatus(s.id)
        s.consumed = true
        me.wechatBound = true
        obj("status" to "CONFIRMED", "message" to "绑定成功", "token" to store.issueToken(me.account))
    }

    // No version (data null) unless the caller's appVersion is older than -Dstub.latestVersion (README).
    api(ApiPaths.APP_VERSION_LATEST, auth = false) {
        val latest = newerVersion(body.str("appVersion")) ?: return@api null
        val ext = if (body.str("osType") == "Windows") "exe" else "dmg"
        obj("latestAppVersion" to latest, "latestAppVersionNo" to versionNo(latest), "force" to false, "title" to "发现新版本 $latest",
            "changeLogs" to listOf("替身后端提供的测试版本"), "downloadUrl" to "${server.baseUrl}/stub/download/chan-client-$latest.$ext",
            "signature" to null, "publishedAt" to nowText())
    }
    api(ApiPaths.APP_COMMUNITY_QRCODE, auth = false) {
        val url = "${server.baseUrl}/stub/community"
        obj("configId" to "stub", "qrCodeUrl" to url, "qrCodeBase64" to png(placeholderOf = url))
    }
}

fun StubServer.memberRoutes(r: Route) = with(r) {
    api(ApiPaths.MEMBER_INFO) {
        obj("userId" to me.account, "memberLevel" to me.memberLevel, "memberStatus" to me.status(), "memberStartAt" to me.memberStartAt?.let(::fmtMs),
            "memberExpireAt" to me.memberExpireAt?.let(::fmtMs), "availablePoints" to me.points, "referralCount" to 0, "totalEarnedPoints" to me.points,
            "totalUsedPoints" to 0, "totalExpiredPoints" to 0, "pointCashRate" to 0.3, "minWithdrawCashAmount" to 500.0, "minWithdrawPoints" to 1667,
            "withdrawableCashAmount" to Market.r2(me.points * 0.3), "withdrawnCashAmount" to 0.0)
    }
    api(ApiPaths.MEMBER_PLANS) { PLANS }
    api(ApiPaths.MEMBER_PURCHASE_PREVIEW) {
        val p = plan(body.str("planCode"))
        val before = me.level(); val after = p.str("targetLevel")!!
        val remaining = if (before == "FREE") 0L else ((me.memberExpireAt ?: 0) - nowMs()) / 1000
        // Same level: time is added; another level: the remaining time is converted by daily price.
        val converted = if (before == "FREE" || before == after) 0L else (remaining / 86400.0 * daily(before) / daily(after)).toLong()
        val start = if (before == after) me.memberExpireAt ?: nowMs() else nowMs() + converted * 86_400_000
        val end = LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(start), ZONE).plusMonths(p.long("months")!!).plusDays(p.long("days")!!)
        obj("planCode" to p.str("code"), "purchasedMonths" to p.long("months"), "purchasedDays" to p.long("days"), "beforeLevel" to before,
            "afterLevel" to after, "remainingSeconds" to remaining, "convertedDays" to converted, "estimatedExpireAt" to fmt(end))
    }
    api(ApiPaths.MEMBER_DOWNGRADE_PREVIEW) {
        val p = plan(body.str("planCode"))
        if (me.level() != "SVIP") throw Fail(400, "当前不是 SVIP 会员")
        val remaining = ((me.memberExpireAt ?: 0) - nowMs()) / 1000
        val converted = (remaining * daily("SVIP") / daily("VIP")).toLong()
        obj("planCode" to p.str("code"), "planName" to p.str("name"), "purchasedMonths" to p.long("months"), "purchasedDays" to p.long("days"),
            "cashPrice" to p.dbl("cashPrice"), "pointsPrice" to p.long("pointsPrice"), "svipDailyPrice" to Market.r2(daily("SVIP")),
            "vipDailyPrice" to Market.r2(daily("VIP")), "calculatedAt" to nowText(), "svipExpireAt" to fmtMs(me.memberExpireAt!!),
            "remainingSeconds" to remaining, "convertedSeconds" to converted, "estimatedVipExpireAt" to fmtMs(nowMs() + converted * 1000))
    }
    for (path in listOf(ApiPaths.MEMBER_PURCHASE, ApiPaths.MEMBER_PURCHASE_MOBILE)) api(path) {
        val p = plan(body.str("planCode"))
        val payType = body.str("payType") ?: "WECHAT"
        if (payType == "POINTS") {
            if (me.points < (p.long("pointsPrice") ?: 0)) throw Fail(400, "积分不足")
            throw Fail(400, "测试环境不支持积分兑换")
        }
        val requestId = body.str("requestId") ?: hex()
        me.orders[requestId]?.let { return@api it.filterKeys { k -> k != "expireMs" && k != "cancelled" } }
        val orderNo = "SO" + LocalDateTime.now(ZONE).toString().filter(Char::isDigit).take(14) + hex(2)
        val payUrl = "${server.baseUrl}/stub/pay?orderNo=$orderNo"
        val expire = nowMs() + 15 * 60_000
        val order = obj("orderId" to hex(), "orderNo" to orderNo, "orderType" to p.str("planType"), "payType" to payType, "orderStatus" to "CREATED",
            "beforeLevel" to me.level(), "afterLevel" to p.str("targetLevel"), "cashAmount" to p.dbl("cashPrice"), "pointsAmount" to 0,
            "purchasedMonths" to p.long("months"), "purchasedDays" to p.long("days"), "convertedDays" to 0,
            "totalDays" to p.long("months")!! * 30 + p.long("days")!!, "memberExpireAt" to me.memberExpireAt?.let(::fmtMs),
            "paymentMessage" to "测试环境：未支付", "paymentId" to hex(), "paymentNo" to "PN" + orderNo.drop(2), "qrCodeBase64" to png(placeholderOf = payUrl),
            "paymentExpireAt" to fmtMs(expire), "mobilePaymentAction" to if (path == ApiPaths.MEMBER_PURCHASE_MOBILE) "URL" else null,
            "mobilePaymentUrl" to if (path == ApiPaths.MEMBER_PURCHASE_MOBILE) payUrl else null)
        me.orders[requestId] = order.with("expireMs" to expire)
        order
    }
    fun Ctx.order() = me.orders.values.firstOrNull { it.str("orderNo") == body.str("orderNo") } ?: throw Fail(400, "订单不存在")
    api(ApiPaths.MEMBER_PAYMENT_STATUS) { orderStatus(order()) }
    api(ApiPaths.MEMBER_PAYMENT_CANCEL) {
        val o = order()
        val st = orderStatus(o)
        if (st.str("orderStatus") != "CREATED") return@api st
        val key = me.orders.entries.first { it.value === o }.key
        me.orders[key] = o.with("cancelled" to true)
        orderStatus(me.orders[key]!!)
    }
    api(ApiPaths.MEMBER_RENEWAL_CANCEL) {
        if (me.level() == "FREE") throw Fail(400, "当前没有可取消的续费")
        me.renewalCancelled = true
        null
    }
    api(ApiPaths.MEMBER_CHANGE_LOG_LIST) { me.changeLog.reversed() }
    api(ApiPaths.MEMBER_POINTS_LOG) { me.pointsLog.reversed() }
    api(ApiPaths.MEMBER_WITHDRAW) {
        val points = body.long("points") ?: 0
        if (points < 1667) throw Fail(400, "最低提现 1667 积分")
        if (points > me.points) throw Fail(400, "积分不足")
        val no = need("accountNo")
        me.points -= points
        val w = obj("id" to hex(), "points" to points, "cashAmount" to Market.r2(points * 0.3), "status" to "PENDING", "bankName" to body.str("bankName"),
            "accountName" to body.str("accountName"), "accountNo" to no, "accountNoMasked" to "****" + no.takeLast(4), "remark" to null,
            "createTime" to nowText(), "updateTime" to nowText())
        me.withdrawals += w
        me.pointsLog += obj("id" to hex(), "bizType" to "WITHDRAW", "bizId" to w.str("id"), "changeType" to "DEDUCT", "points" to -points,
            "beforePoints" to me.points + points, "afterPoints" to me.points, "expireAt" to null, "remark" to "积分提现", "createTime" to nowText())
        obj("withdrawId" to w.str("id"), "points" to points, "cashAmount" to w.dbl("cashAmount"), "status" to "PENDING", "message" to "提现申请已提交")
    }
    api(ApiPaths.MEMBER_WITHDRAW_ACCOUNTS) {
        me.withdrawals.map { obj("bankName" to it.str("bankName"), "accountName" to it.str("accountName"), "accountNo" to it.str("accountNo")) }.distinct()
    }
    api(ApiPaths.MEMBER_WITHDRAW_HISTORY) { me.withdrawals.reversed().map { JsonObject(it - "accountNo") } }
    api(ApiPaths.MEMBER_REFERRAL_INVITE) {
        val url = "${server.baseUrl}/stub/wx/confirm?referrer=${me.account}"
        obj("account" to me.account, "sceneId" to hex(), "qrCodeUrl" to url, "qrCodeBase64" to png(placeholderOf = url), "wxOaName" to "替身服务号")
    }
}

/** x.y.z numbered as the client numbers it (Environment.appVersionNo): 1.1.2 → 10102. */
fun versionNo(version: String) = version.split('.').map { it.trim().toIntOrNull() ?: 0 }.let { it.getOrElse(0) { 0 } * 10000 + it.getOrElse(1) { 0 } * 100 + it.getOrElse(2) { 0 } }

/** The version -Dstub.latestVersion names, when [appVersion] is older than it. */
fun newerVersion(appVersion: String?) = System.getProperty("stub.latestVersion")?.trim()?.takeIf { it.isNotEmpty() && versionNo(it) > versionNo(appVersion ?: "") }

/** The stand-in's own routes, outside the client's surface: for tests and for completing flows by hand. */
fun StubServer.stubRoutes(r: Route) = with(r) {
    // The installer of the offered version, a small file; any other name is not found.
    get("/stub/download/{name}") {
        val latest = newerVersion("0")
        if (latest == null || call.parameters["name"]?.substringBeforeLast('.') != "chan-client-$latest") call.respondText("not found", status = HttpStatusCode.NotFound)
        else call.respondBytes("stand-in installer $latest\n".toByteArray(), ContentType.Application.OctetStream)
    }
    api("/stub/captcha", auth = false) { obj("code" to (store.captchas[param("key")]?.first ?: throw Fail(400, "验证码不存在"))) }
    api("/stub/wx/confirm", auth = false) {
        val s = store.scenes[body.str("sceneId") ?: ""] ?: throw Fail(400, "二维码不存在")
        if (s.expiresAt < nowMs()) throw Fail(400, "二维码已过期")
        s.confirmedAccount = s.bindAccount ?: body.str("account")?.let { store.findLogin(it)?.account ?: throw Fail(400, "账号不存在") }
            ?: store.newAccount("", "微信用户").also { it.wechatBound = true }.account
        StubServer.Raw("<html><body><p>已确认（替身后端），可以回到程序。</p></body></html>", ContentType.Text.Html)
    }
    api("/stub/pay", auth = false) { StubServer.Raw("<html><body><p>测试环境：订单 ${param("orderNo")} 不会被支付。</p></body></html>", ContentType.Text.Html) }
    api("/stub/community", auth = false) { StubServer.Raw("<html><body><p>替身后端没有社群。</p></body></html>", ContentType.Text.Html) }
    api("/stub/message", auth = false) {
        val m = store.addMessage(need("title"), body.str("summary") ?: "", body.str("text") ?: body.str("summary") ?: "", image = body.bool("image") == true)
        for (a in store.state.accounts.values) { a.messageRevision++; broker.notify(a, "MESSAGES", a.messageRevision) }
        JsonObject(m - "body")
    }
    api("/stub/feedback/reply", auth = false) {
        val a = store.findLogin(need("account")) ?: throw Fail(400, "账号不存在")
        val i = a.feedback.indexOfFirst { it.str("id") == body.str("id") }.takeIf { it >= 0 } ?: throw Fail(400, "反馈不存在")
        val f = a.feedback[i]
        val seq = (f.long("latestReplySeq") ?: 0) + 1
        val reply = obj("id" to hex(), "replySeq" to seq, "content" to need("content"), "createTime" to nowText())
        a.feedback[i] = f.with("latestReplySeq" to seq, "replies" to f.arr("replies") + reply, "status" to "REPLIED")
        a.feedbackRevision++; a.replyRevision++
        broker.notify(a, "FEEDBACK", a.feedbackRevision)
        reply
    }
}
