// Stands in for the client's backend server: the HTTP API under <base>/api (api-surface.md §2) and the MQTT
// broker it feeds (§3), for development and tests. Start: mvn -q test-compile exec:exec@stub-server (README).
package stubs

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.application.ApplicationCall
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.request.receiveText
import io.ktor.server.response.respondText
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingCall
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.route
import io.ktor.server.routing.routing
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import java.io.File

val json = Json { ignoreUnknownKeys = true; encodeDefaults = true; isLenient = true; allowSpecialFloatingPointValues = true }

/** A business error: HTTP 200 with envelope `{code, msg, data:null}`. */
class Fail(val code: Int, msg: String) : RuntimeException(msg)

/** HTTP 401: a token that is missing where one is needed, unknown or expired. */
class Unauthorized : RuntimeException()

/** Turns plain Kotlin values (maps, lists, strings, numbers, booleans, null, JSON) into JSON. */
fun j(v: Any?): JsonElement = when (v) {
    null -> JsonNull
    is JsonElement -> v
    is String -> JsonPrimitive(v)
    is Number -> JsonPrimitive(v)
    is Boolean -> JsonPrimitive(v)
    is Enum<*> -> JsonPrimitive(v.name)
    is Map<*, *> -> JsonObject(v.entries.associate { it.key.toString() to j(it.value) })
    is Iterable<*> -> JsonArray(v.map { j(it) })
    is Array<*> -> JsonArray(v.map { j(it) })
    else -> error("not JSON: ${v::class}")
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = j(mapOf(*pairs)) as JsonObject

fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.takeIf { it !is JsonNull }?.contentOrNull
fun JsonObject.long(k: String): Long? = (this[k] as? JsonPrimitive)?.let { it.longOrNull ?: it.doubleOrNull?.toLong() }
fun JsonObject.dbl(k: String): Double? = (this[k] as? JsonPrimitive)?.doubleOrNull
fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull
fun JsonObject.objOf(k: String): JsonObject? = this[k] as? JsonObject
fun JsonObject.arr(k: String): List<JsonElement> = (this[k] as? JsonArray) ?: emptyList()
fun JsonObject.strs(k: String): List<String> = arr(k).mapNotNull { (it as? JsonPrimitive)?.contentOrNull }
fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject(this + pairs.associate { it.first to j(it.second) })

/** What a handler sees: the JSON body merged with the query parameters, and the caller's account if signed in. */
class Ctx(val call: RoutingCall, val body: JsonObject, val user: Account?, val server: StubServer) {
    val store get() = server.store
    val me: Account get() = user ?: throw Unauthorized()
    fun param(name: String): String = call.parameters[name] ?: throw Fail(400, "缺少参数 $name")
    fun need(k: String): String = body.str(k)?.takeIf { it.isNotBlank() } ?: throw Fail(400, "缺少参数 $k")

    /** Favorites and user config carry X-Expected-Account; a mismatch with the token's account is refused. */
    fun checkExpectedAccount() {
        val expected = call.request.headers["X-Expected-Account"] ?: return
        if (expected != me.account) throw Fail(409, "账号已切换，请刷新后重试")
    }
}

class StubServer(
    val dataDir: File,
    val httpPort: Int = 18080,
    val mqttWsPort: Int = 18083,
    val mqttPort: Int = 18883,
    val host: String = "127.0.0.1",
    marketFile: File = File("stubs/data/securities.json"),
) {
    val store = Store(dataDir)
    val market = Market(marketFile)
    val broker = Broker(this)
    private var http: EmbeddedServer<*, *>? = null
    val baseUrl get() = "http://$host:$httpPort/api"

    fun start(): StubServer {
        broker.start()
        http = embeddedServer(CIO, port = httpPort, host = host) {
            routing {
                route("/api") {
                    userRoutes(this)
                    memberRoutes(this)
                    marketRoutes(this)
                    dataRoutes(this)
                    messageRoutes(this)
                    alertRoutes(this)
                    stubRoutes(this)
                }
            }
        }.start(wait = false)
        broker.startPublishing()
        return this
    }

    fun stop() {
        broker.stop()
        http?.stop(100, 500)
    }

    /** Registers [path] for POST and GET with the envelope, token and error handling of every endpoint. */
    fun Route.api(path: String, auth: Boolean = true, save: Boolean = true, handler: suspend Ctx.() -> Any?) {
        val run: suspend RoutingCall.() -> Unit = { handle(this, auth, save, handler) }
        post(path) { call.run() }
        get(path) { call.run() }
    }

    private suspend fun handle(call: RoutingCall, auth: Boolean, save: Boolean, handler: suspend Ctx.() -> Any?) {
        try {
            val header = call.request.headers["Authorization"]
            val token = header?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }
            val user = token?.let { store.userOf(it) ?: throw Unauthorized() }
            if (auth && user == null) throw Unauthorized()
            val text = call.receiveText()
            val parsed = if (text.isBlank()) JsonObject(emptyMap())
            else runCatching { json.parseToJsonElement(text) }.getOrElse { throw Fail(400, "请求格式错误") } as? JsonObject ?: JsonObject(emptyMap())
            val query = call.request.queryParameters.entries().associate { it.key to JsonPrimitive(it.value.first()) }
            val data = store.mutex.withLock { Ctx(call, JsonObject(query + parsed), user, this).handler().also { if (save) store.save() } }
            if (data is Raw) return call.respondText(data.text, data.type)
            call.respondText(json.encodeToString(JsonElement.serializer(), obj("code" to 200, "msg" to null, "data" to data)), ContentType.Application.Json)
        } catch (e: Unauthorized) {
            call.respondText(json.encodeToString(JsonElement.serializer(), obj("code" to 401, "msg" to "需要登录", "data" to null)),
                ContentType.Application.Json, HttpStatusCode.Unauthorized)
        } catch (e: Fail) {
            call.respondText(json.encodeToString(JsonElement.serializer(), obj("code" to e.code, "msg" to e.message, "data" to null)), ContentType.Application.Json)
        } catch (e: Exception) {
            System.err.println("stand-in backend: ${call.request.local.uri} failed"); e.printStackTrace()
            call.respondText(json.encodeToString(JsonElement.serializer(), obj("code" to 500, "msg" to "替身后端出错：$e", "data" to null)),
                ContentType.Application.Json, HttpStatusCode.InternalServerError)
        }
    }

    /** A reply sent as it is, outside the envelope (the stand-in's own pages). */
    class Raw(val text: String, val type: ContentType)
}

fun main() {
    val dataDir = File(System.getProperty("stub.data") ?: "target/stub-data")
    val server = StubServer(
        dataDir = dataDir,
        httpPort = System.getProperty("stub.port")?.toInt() ?: 18080,
        mqttWsPort = System.getProperty("stub.mqtt.wsPort")?.toInt() ?: 18083,
        mqttPort = System.getProperty("stub.mqtt.port")?.toInt() ?: 18883,
        marketFile = File(System.getProperty("stub.market") ?: "stubs/data/securities.json"),
    ).start()
    Runtime.getRuntime().addShutdownHook(Thread { server.stop(); server.store.save() })
    println("stand-in backend: ${server.baseUrl}  MQTT ws://${server.host}:${server.mqttWsPort}/mqtt (tcp ${server.mqttPort})  data ${dataDir.absolutePath}")
    println("seeded account: 10001 / phone 13800000000 / password 123456")
    Thread.currentThread().join()
}
