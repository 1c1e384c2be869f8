package stubs

import chan.client.api.ApiPaths
import dzx.chan.client.chart.enum.AdjustmentType
import dzx.chan.client.api.data.CaptchaResponse
import dzx.chan.client.api.data.FavoriteMutationResponse
import dzx.chan.client.chart.enum.KlineFreq
import dzx.chan.client.api.data.KlineSnapshotRequest
import dzx.chan.client.api.data.MemberInfoResponse
import dzx.chan.client.api.data.MemberLevel
import dzx.chan.client.api.data.MemberOrderStatus
import dzx.chan.client.api.data.MemberPaymentStatusResponse
import dzx.chan.client.api.data.MemberPurchaseResponse
import dzx.chan.client.api.data.MqttCredentialResponse
import dzx.chan.client.api.data.PaymentStatus
import dzx.chan.client.api.data.Response
import dzx.chan.client.api.data.Token
import dzx.chan.client.api.data.UserInfoResponse
import dzx.chan.client.api.data.UserStateChangedEvent
import dzx.chan.client.api.data.UserSyncResource
import dzx.chan.client.enum.SecurityType
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.double
import org.eclipse.paho.client.mqttv3.MqttClient
import org.eclipse.paho.client.mqttv3.MqttConnectOptions
import org.eclipse.paho.client.mqttv3.MqttException
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import java.net.ServerSocket
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.nio.file.Files
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import kotlin.test.assertEquals
import kotlin.test.assertNotNull
import kotlin.test.assertTrue

/** The stand-in backend seen through the requests the client makes (api-surface.md), decoded into the client's own types. */
class StubBackendTest {
    companion object {
        private lateinit var server: StubServer
        private fun freePort() = ServerSocket(0).use { it.localPort }

        @JvmStatic @BeforeAll
        fun start() {
            // A Wednesday in the morning session, so today's bars are still forming; quotes every 200 ms.
            System.setProperty("stub.now", "2026-03-04T10:17:30")
            System.setProperty("stub.tick", "200")
            server = StubServer(Files.createTempDirectory("stub").toFile(), freePort(), freePort(), freePort()).start()
        }

        @JvmStatic @AfterAll
        fun stop() {
            server.stop()
            System.clearProperty("stub.now"); System.clearProperty("stub.tick")
        }
    }

    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val http = HttpClient.newHttpClient()

    private fun post(path: String, body: String = "", token: String? = null, account: String? = null): HttpResponse<String> {
        val req = HttpRequest.newBuilder(URI("${server.baseUrl}$path")).POST(HttpRequest.BodyPublishers.ofString(body)).header("Content-Type", "application/json")
        token?.let { req.header("Authorization", "Bearer $it") }
        account?.let { req.header("X-Expected-Account", it) }
        return http.send(req.build(), HttpResponse.BodyHandlers.ofString())
    }

    private fun <T : Any> envelope(s: KSerializer<T>, path: String, body: String = "", token: String? = null, account: String? = null): Response<T> {
        val r = post(path, body, token, account)
        assertEquals(200, r.statusCode(), r.body())
        return json.decodeFromString(Response.serializer(s), r.body())
    }

    private fun <T : Any> ok(s: KSerializer<T>, path: String, body: String = "", token: String? = null, account: String? = null): T =
        envelope(s, path, body, token, account).also { assertEquals(200, it.code); assertEquals(null, it.msg) }.data!!

    private fun captcha(): Pair<String, String> {
        val c = ok(CaptchaResponse.serializer(), ApiPaths.USER_CAPTCHA)
        return c.key to ok(JsonObject.serializer(), "/stub/captcha?key=${c.key}")["code"]!!.jsonPrimitive.content
    }

    private fun newUser(): Token {
        val (key, code) = captcha()
        return ok(Token.serializer(), ApiPaths.USER_REGISTER, """{"password":"secret1","nickName":"t","captcha":"$code","captchaKey":"$key"}""")
    }

    private fun kline(freq: KlineFreq, known: JsonObject? = null, lastKey: String? = null) = ok(JsonObject.serializer(), "/v2/market/kline/snapshot",
        json.encodeToString(KlineSnapshotRequest.serializer(), KlineSnapshotRequest("600036.SH", SecurityType.STK, freq, AdjustmentType.QFQ,
            known?.get("generation")?.jsonPrimitive?.content, lastKey, 2000)))

    private fun JsonElement.v(i: Int) = jsonObject["v"]!!.jsonArray[i].jsonPrimitive.double

    @Test
    fun `sign-in gives tokens the user endpoints take, and only market data goes without one`() {
        val (key, code) = captcha()
        val wrong = envelope(Token.serializer(), ApiPaths.USER_LOGIN_PHONE, """{"phone":"13800000000","password":"nope","captcha":"$code","captchaKey":"$key"}""")
        assertEquals(400 to "账号或密码错误", wrong.code to wrong.msg)

        val (key2, code2) = captcha()
        val token = ok(Token.serializer(), ApiPaths.USER_LOGIN_PHONE, """{"phone":"13800000000","password":"123456","captcha":"$code2","captchaKey":"$key2"}""")
        assertEquals("10001", ok(UserInfoResponse.serializer(), ApiPaths.USER_INFO, token = token.accessToken).account)
        assertEquals(401, post(ApiPaths.USER_INFO).statusCode())
        assertEquals(401, post(ApiPaths.USER_INFO, token = "unknown").statusCode())
        assertEquals(200, post("/security/list").statusCode())

        val renewed = ok(Token.serializer(), "/user/refresh/token", """{"refreshToken":"${token.refreshToken}"}""")
        assertEquals(200, post(ApiPaths.USER_INFO, token = renewed.accessToken).statusCode())
        assertEquals(401, envelope(Token.serializer(), "/user/refresh/token", """{"refreshToken":"${token.refreshToken}"}""").code)
    }

    @Test
    fun `periods are folded from the same minutes and a known generation gets only what is new`() {
        val day = kline(KlineFreq.DAY)
        val minutes = kline(KlineFreq.MINUTE1)["finalizedBars"]!!.jsonArray.filter { it.jsonObject["d"]!!.jsonPrimitive.content == "2026-03-03" }
        val tuesday = day["finalizedBars"]!!.jsonArray.last()
        assertEquals(listOf("2026-03-03", "2026-03-04"), listOf(tuesday, day["currentBar"]!!).map { it.jsonObject["d"]!!.jsonPrimitive.content })
        assertEquals(241, minutes.size)
        assertEquals(listOf(minutes.first().v(1), minutes.last().v(2), minutes.maxOf { it.v(3) }, minutes.minOf { it.v(4) }, minutes.sumOf { it.v(5) } / 100),
            (1..5).map { tuesday.v(it) })

        val week = kline(KlineFreq.WEEK)["currentBar"]!!
        val weekDays = day["finalizedBars"]!!.jsonArray.takeLast(2) + day["currentBar"]!!
        assertEquals(listOf(weekDays.first().v(1), weekDays.last().v(2), weekDays.maxOf { it.v(3) }), listOf(week.v(1), week.v(2), week.v(3)))
        assertEquals(8, kline(KlineFreq.MINUTE30)["finalizedBars"]!!.jsonArray.count { it.jsonObject["d"]!!.jsonPrimitive.content == "2026-03-03" })

        val keys = day["finalizedBars"]!!.jsonArray.map { it.jsonObject["d"]!!.jsonPrimitive.content }
        assertEquals("DELTA" to 1, kline(KlineFreq.DAY, day, keys[keys.size - 2]).let { it["mode"]!!.jsonPrimitive.content to it["finalizedBars"]!!.jsonArray.size })
        assertEquals("NOT_MODIFIED", kline(KlineFreq.DAY, day, keys.last())["mode"]!!.jsonPrimitive.content)
        assertEquals("FULL", kline(KlineFreq.DAY, day.with("generation" to "old"), keys.last())["mode"]!!.jsonPrimitive.content)
    }

    @Test
    fun `a saved favorite is announced over MQTT, and quotes reach members only`() {
        val token = newUser()
        val info = ok(UserInfoResponse.serializer(), ApiPaths.USER_INFO, token = token.accessToken)
        val cred = ok(MqttCredentialResponse.serializer(), "/user/mqtt/credential", """{"clientId":"free-desktop"}""", token.accessToken)
        assertTrue(cred.isValid())
        val received = LinkedBlockingQueue<Pair<String, String>>()
        val mqtt = MqttClient("ws://127.0.0.1:${server.mqttWsPort}/mqtt", "free-desktop-${token.account}", MemoryPersistence())
        mqtt.connect(MqttConnectOptions().apply { userName = cred.username; password = cred.password.toCharArray(); isCleanSession = true })
        try {
            mqtt.subscribe("app/notify/user/${info.syncKey}/#", 1) { topic, msg -> received.add(topic to String(msg.payload)) }
            val security = """{"code":"600036.SH","symbol":"600036","name":"招商银行","type":"STK","exchange":"SH"}"""
            assertEquals(409, envelope(FavoriteMutationResponse.serializer(), ApiPaths.FAVORITE_ADD, """{"security":$security,"groupIds":[]}""", token.accessToken, "someone-else").code)
            val added = ok(FavoriteMutationResponse.serializer(), ApiPaths.FAVORITE_ADD, """{"security":$security,"groupIds":[]}""", token.accessToken, token.account)
            assertEquals(info.favoriteRevision + 1, added.revision)
            val event = json.decodeFromString(UserStateChangedEvent.serializer(), assertNotNull(received.poll(5, TimeUnit.SECONDS)).second)
            assertEquals(UserSyncResource.FAVORITES to added.revision, event.resource to event.revision)

            assertThrows<MqttException> { mqtt.subscribe("cn/sh/stk/600036/quote", 0) }
            ok(JsonObject.serializer(), "/stub/member", """{"account":"${token.account}","level":"VIP","days":30}""")
            mqtt.subscribe("cn/sh/stk/600036/quote", 0) { topic, msg -> received.add(topic to String(msg.payload)) }
            val quote = generateSequence { received.poll(5, TimeUnit.SECONDS) }.first { it.first.endsWith("/quote") }
            assertTrue(json.parseToJsonElement(quote.second).jsonObject["v"]!!.jsonArray.size >= 7)
        } finally {
            mqtt.disconnect(); mqtt.close()
        }
    }

    @Test
    fun `payment stays unpaid and never changes the member level`() {
        val token = newUser().accessToken
        val order = ok(MemberPurchaseResponse.serializer(), ApiPaths.MEMBER_PURCHASE, """{"planCode":"VIP_MONTH","payType":"WECHAT","requestId":"r1"}""", token)
        assertTrue(order.orderNo.isNotBlank() && !order.qrCodeBase64.isNullOrBlank())
        val status = ok(MemberPaymentStatusResponse.serializer(), ApiPaths.MEMBER_PAYMENT_STATUS, """{"orderNo":"${order.orderNo}"}""", token)
        assertEquals(MemberOrderStatus.CREATED to PaymentStatus.PENDING, status.orderStatus to status.paymentStatus)
        val cancelled = ok(MemberPaymentStatusResponse.serializer(), ApiPaths.MEMBER_PAYMENT_CANCEL, """{"orderNo":"${order.orderNo}"}""", token)
        assertEquals(MemberOrderStatus.CANCELLED to PaymentStatus.CLOSED, cancelled.orderStatus to cancelled.paymentStatus)
        val points = envelope(MemberPurchaseResponse.serializer(), ApiPaths.MEMBER_PURCHASE, """{"planCode":"VIP_POINTS","payType":"POINTS","requestId":"r2"}""", token)
        assertEquals(400 to "积分不足", points.code to points.msg)
        assertEquals(MemberLevel.FREE, ok(MemberInfoResponse.serializer(), ApiPaths.MEMBER_INFO, token = token).memberLevel)
    }
}
