/*
 * Builds one shared kotlinx Json, set up once by configure when json is first initialised, so
 * every caller parses leniently and finds the same contextual serializers for Color, LocalDate and
 * LocalDateTime.
 */
package app.chan.client.util

import androidx.compose.ui.graphics.Color
import app.chan.client.Environment
import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.modules.SerializersModule

/**
 * 统一的 JSON 配置入口。
 *
 * 启用宽松模式（宽松格式、忽略未知字段等）。
 */
object JsonConfig {
    /**
     * Returns the object itself, so JsonConfig.instance.json is the same Json as JsonConfig.json.
     */
    val instance get() = this

    val json: Json = Json {
        configure(this)
    }

    private fun configure(builder: JsonBuilder) {
        // prettyPrint is read from Environment.current only once, when json is built.
        with(builder) {
            // 序列化默认值
            encodeDefaults = true

            // 美化输出：由当前环境决定
            prettyPrint = Environment.current.isSecure

            // 宽松解析：允许非标准 JSON
            isLenient = true

            // 容忍多余字段
            ignoreUnknownKeys = true

            // 容忍特殊浮点值（NaN / Infinity）
            allowSpecialFloatingPointValues = true

            // 不对类型不匹配的输入做默认值替换
            coerceInputValues = false

            // Contextual serializers apply only to properties marked @Contextual or to lookups
            // through this module.
            serializersModule = SerializersModule {
                contextual(Color::class, ColorSerializer)
                contextual(LocalDate::class, LocalDateSerializer)
                contextual(LocalDateTime::class, LocalDateTimeSerializer)
            }
        }
    }
}
